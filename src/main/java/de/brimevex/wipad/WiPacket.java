/*
 * Holds one protocol packet and supplies static helpers that write values into, or read them from,
 * a byte array at a cursor. Every helper takes an IntRef whose Value is the current offset and
 * moves it past the bytes it handled, so successive calls lay fields out back to back. Multi-byte
 * integers and doubles are little-endian. Strings are written as one byte per char and read back
 * as UTF-8 up to a zero byte. Length counts header plus payload, while Data holds only the
 * payload.
 */
package de.brimevex.wipad;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WiPacket {
    public int Length;
    public byte[] Data;
    public int TransactionId;
    public int DataId;

    /**
     * Takes the total length read from the wire, header included, and sizes Data to the remainder.
     * A length below RemoteProtocol.RP_HEADER_LENGTH gives a negative array size and throws, which
     * is why WiPacketReceiver checks that bound first.
     */
    public WiPacket(int length){
        Length = length;
        Data = new byte[length - RemoteProtocol.RP_HEADER_LENGTH];
    }

    /**
     * Builds an outgoing packet from its payload size, deriving Length by adding the header length
     * back on.
     */
    public WiPacket(int transactionId, int dataId, int dataLength){
        Length = dataLength + RemoteProtocol.RP_HEADER_LENGTH;
        TransactionId = transactionId;
        DataId = dataId;
        Data = new byte[dataLength];
    }

    public int DataLength(){
        return Length - RemoteProtocol.RP_HEADER_LENGTH;
    }

    /**
     * Writes the low byte first: n = 0x12345678 lands as 78 56 34 12 and Index grows by 4.
     * Negative values go out in two's complement.
     */
    public static void Int32ToStream(int n, byte [] Data, IntRef Index )
    {
        Data[Index.Value++] = (byte) n;
        n >>= 8;
        Data[Index.Value++] = (byte) n;
        n >>= 8;
        Data[Index.Value++] = (byte) n;
        n >>= 8;
        Data[Index.Value++] = (byte) n;
    }

    /**
     * The range is checked before anything is written, so a rejected value leaves Data and Index
     * unchanged.
     */
    public static void Uint32ToStream(long n, byte [] Data, IntRef Index )
    {
        if(n<0 || n > 0xFFFFFFFFL)
            throw new IllegalArgumentException("WiPacket.Uint32ToStream: value < 0 or value > 0xFFFFFFFF");

        Data[Index.Value++] = (byte)n;
        n >>= 8;
        Data[Index.Value++] = (byte)n;
        n >>= 8;
        Data[Index.Value++] = (byte)n;
        n >>= 8;
        Data[Index.Value++] = (byte)n;
    }

    public static void Int16ToStream(short n, byte [] Data, IntRef Index )
    {
        Data[Index.Value++] = (byte)n;
        n >>= 8;
        Data[Index.Value++] = (byte)n;
    }

    public  static void Uint16ToStream(int n, byte [] Data, IntRef Index )
    {
        if(n<0 || n > 0xFFFF) throw new IllegalArgumentException("WiPacket.Uint16ToStream: value < 0 or value > 0xFFFF");

        n &= 0xFFFF;
        Data[Index.Value++] = (byte)n;
        n >>= 8;
        Data[Index.Value++] = (byte)n;
    }

    public  static void Int8ToStream(byte n, byte [] Data, IntRef Index )
    {
        Data[Index.Value++] = n;
    }

    public  static void Uint8ToStream(short n, byte [] Data, IntRef Index )
    {
        if(n<0 || n > 0xFF) throw new IllegalArgumentException("WiPacket.Uint8ToStream: value < 0 or value > 0xFF");

        n &= 0xFF;
        Data[Index.Value++] = (byte)n;
    }

    public  static void StringToStream(String s, byte [] Data, IntRef Index)
    {
        StringToStream(s, Data, Index, true);
    }

    /**
     * Each char is narrowed to its low 8 bits, one byte per char. The optional zero byte is the
     * terminator that StringFromStream scans for.
     */
    public static void StringToStream(String s, byte[] Data, IntRef Index, boolean writeNullAtEnd)
    {
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            Data[Index.Value++] = (byte)c;
        }

        if( writeNullAtEnd )
            Data[Index.Value++] = 0;
    }

    public static void BoolToStream(boolean n, byte[] Data, IntRef Index)
    {
        if (n)
            Data[Index.Value] = 0x01;
        else
            Data[Index.Value] = 0x00;
        Index.Value++;
    }

    /**
     * byteCount must not exceed n.length or the room left in Data, or an
     * ArrayIndexOutOfBoundsException follows.
     */
    public static void BytesToStream(byte[] n, short byteCount, byte[] Data, IntRef Index)
    {
        for( int i = 0; i < byteCount; i++ ) {
            Data[Index.Value++] = n[i];
        }
    }

    public static int Int32FromStream(byte []b, IntRef Index)
    {
        // wrap throws IndexOutOfBoundsException before Index moves if fewer than four bytes
        // remain. The order call is needed because a ByteBuffer defaults to big-endian.
        ByteBuffer bb = ByteBuffer.wrap(b, Index.Value, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        int n = bb.getInt();
        Index.Value+=4;

        return n;
    }

    public static long Uint32FromStream(byte []b, IntRef Index)
    {
        int s = Int32FromStream(b, Index);
        // Masking widens without sign extension: bytes FF FF FF FF read as int -1 and return
        // 4294967295.
        return (s & 0xFFFFFFFFL);
    }

    public static short Int16FromStream(byte []b, IntRef Index)
    {
        ByteBuffer bb = ByteBuffer.wrap(b, Index.Value, 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        short s = bb.getShort();
        Index.Value+=2;

        return s;
    }

    public static int Uint16FromStream(byte []b, IntRef Index)
    {
        // Need to zero highest two bytes in temporary result
        short s = Int16FromStream(b, Index);
        // Example: FF FF reads as short -1, and the mask turns it into 65535.
        return (s & 0xFFFF);
    }

    public static byte Int8FromStream(byte []b, IntRef Index)
    {
        return b[Index.Value++];
    }

    public static short Uint8FromStream(byte []b, IntRef Index)
    {
        // Need to zero highest byte in temporary result
        byte n = Int8FromStream(b, Index);
        return (short)(n & 0xFF);
    }

    /**
     * Reads up to the next zero byte and decodes it as UTF-8. Without a terminator before the end
     * of b, the result is "" and Index does not move. An empty string, with the zero byte right at
     * Index, returns "" and consumes the zero.
     */
    public static String StringFromStream(byte []b, IntRef Index)
    {
        String res = "";
        int i = Index.Value;

        while( (i < b.length) && (b[i] != 0x00) )
            i++;

        if( (i < b.length) && b[i] == 0x00)
        {
            try {
                res = new String(b, Index.Value, i - Index.Value, "UTF-8");
            }
            catch (Exception e)
            {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                // After a decode failure res stays "", but the string and its terminator are still
                // consumed below.
                ErrorReporter.getInstance().AddCustomData("WiPacket.StringFromStream.StackTrace", errors.toString());
            }
            i++;
            Index.Value = i;
        }
        return res;
    }

    public static double DoubleFromStream(byte []b, IntRef Index)
    {
        ByteBuffer bb = ByteBuffer.wrap(b, Index.Value, 8);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        double n = bb.getDouble();
        Index.Value+=8;

        return n;
    }

    public static boolean BoolFromStream(byte []b, IntRef Index)
    {
        // Any nonzero byte reads as true, not only the 0x01 that BoolToStream writes.
        boolean n = (b[Index.Value] != 0x00);
        Index.Value++;
        return n;
    }

    public static byte[] BytesFromStream(byte []b, IntRef Index, int size)
    {
        byte[] res = new byte[size];

        for( int i = 0; i < size; i++ ) {
            res[i] = b[Index.Value];
            Index.Value++;
        }

        return res;
    }



}
