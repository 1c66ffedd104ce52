/*
 * Plain JUnit tests, without Robolectric, of the packet layer. WiPacket's static writers and
 * readers move a shared IntRef cursor through a byte array. WiPacketReceiver turns byte chunks of
 * any size into whole packets, each starting with a 6-byte header of three 16-bit fields: total
 * length, transaction id and data id. DataSource reads a timestamp from the first 8 bytes of a
 * packet's data and then decodes typed name/value records one by one from a cursor.
 */
package de.brimevex.wipad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;

/** The packet format: WiPacket's field coding, WiPacketReceiver's framing, DataSource's records. */
public class ProtocolTest {

    @Test
    public void fieldsAreLittleEndianAndRoundTrip() {
        // All writers share w, so each value lands right after the previous one.
        byte[] data = new byte[32];
        IntRef w = new IntRef();
        WiPacket.Int32ToStream(0x12345678, data, w);
        WiPacket.Uint32ToStream(0xFFFFFFFFL, data, w);
        WiPacket.Uint16ToStream(0xFFFF, data, w);
        WiPacket.StringToStream("ab", data, w);
        WiPacket.StringToStream("", data, w);
        WiPacket.BoolToStream(true, data, w);
        // The low byte is written first.
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, java.util.Arrays.copyOf(data, 4));

        IntRef r = new IntRef();
        assertEquals(0x12345678, WiPacket.Int32FromStream(data, r));
        // Uint32 comes back as a long, so 0xFFFFFFFF stays positive.
        assertEquals(0xFFFFFFFFL, WiPacket.Uint32FromStream(data, r));
        assertEquals(0xFFFF, WiPacket.Uint16FromStream(data, r));
        assertEquals("ab", WiPacket.StringFromStream(data, r));
        assertEquals("", WiPacket.StringFromStream(data, r));
        assertTrue(WiPacket.BoolFromStream(data, r));
        // Readers called in the writers' order end at the same offset, so each reader consumes
        // exactly the bytes its writer produced.
        assertEquals(w.Value, r.Value);
    }

    @Test
    public void outOfRangeValuesAndUnterminatedStringsAreRejected() {
        byte[] data = new byte[8];
        IntRef w = new IntRef();
        assertThrows(IllegalArgumentException.class, () -> WiPacket.Uint32ToStream(-1, data, w));
        assertThrows(IllegalArgumentException.class, () -> WiPacket.Uint16ToStream(0x10000, data, w));
        // Both rejections throw before anything is written, leaving the cursor at 0.
        assertEquals(0, w.Value);

        IntRef r = new IntRef();
        // With no terminator inside the array, the read yields "" and does not move the cursor.
        assertEquals("", WiPacket.StringFromStream(new byte[]{'a', 'b'}, r));
        assertEquals(0, r.Value);
    }

    /**
     * The length field counts the whole frame including its 6-byte header: three payload bytes
     * give a length of 9.
     */
    private static byte[] frame(int transactionId, int dataId, byte... payload) {
        byte[] b = new byte[6 + payload.length];
        IntRef i = new IntRef();
        WiPacket.Uint16ToStream(b.length, b, i);
        WiPacket.Uint16ToStream(transactionId, b, i);
        WiPacket.Uint16ToStream(dataId, b, i);
        System.arraycopy(payload, 0, b, 6, payload.length);
        return b;
    }

    @Test
    public void receiverJoinsSplitPacketsAndReadsSeveralInOneBuffer() {
        WiPacketReceiver rx = new WiPacketReceiver();
        byte[] first = frame(7, 80, (byte) 1, (byte) 2, (byte) 3);
        byte[] empty = frame(8, 14);
        byte[] all = new byte[first.length + empty.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(empty, 0, all, first.length, empty.length);

        // Four bytes are less than a header, so nothing is returned yet; they are kept. The rest
        // then completes both the 9-byte frame and the 6-byte frame with no data.
        assertEquals(0, rx.processBytes(all, 4).size());
        byte[] rest = java.util.Arrays.copyOfRange(all, 4, all.length);
        ArrayList<WiPacket> packets = rx.processBytes(rest, rest.length);

        assertEquals(2, packets.size());
        assertEquals(7, packets.get(0).TransactionId);
        assertEquals(80, packets.get(0).DataId);
        assertArrayEquals(new byte[]{1, 2, 3}, packets.get(0).Data);
        assertEquals(14, packets.get(1).DataId);
        assertEquals(0, packets.get(1).DataLength());
    }

    @Test
    public void receiverSkipsABadLengthAndClearDropsAPartialPacket() {
        WiPacketReceiver rx = new WiPacketReceiver();
        byte[] good = frame(1, 70, (byte) 9);
        // Declares a length of 5, less than the 6-byte header, yet the good frame after it is
        // still found.
        byte[] bad = {5, 0};
        byte[] both = new byte[bad.length + good.length];
        System.arraycopy(bad, 0, both, 0, bad.length);
        System.arraycopy(good, 0, both, bad.length, good.length);
        assertEquals(1, rx.processBytes(both, both.length).size());

        // Three bytes of a frame are buffered; clear drops them, otherwise they would sit in front
        // of the next full frame.
        rx.processBytes(good, 3);
        rx.clear();
        ArrayList<WiPacket> packets = rx.processBytes(good, good.length);
        assertEquals(1, packets.size());
        assertEquals(70, packets.get(0).DataId);
    }

    private static WiPacket dataPacket(int dataId, byte[] records, int used) {
        WiPacket p = new WiPacket(1, dataId, 8 + used);
        IntRef i = new IntRef();
        WiPacket.Uint32ToStream(1_000_000_000L, p.Data, i);
        WiPacket.Uint32ToStream(500_000L, p.Data, i);
        System.arraycopy(records, 0, p.Data, 8, used);
        return p;
    }

    @Test
    public void dataSourceRecordsOfEachType() {
        // Each record is a name string, a type byte, then a value coded by type: 2 is an Int32, 4
        // a string, 6 an 8-byte double, 7 a bool, 5 a Uint16 length followed by bytes. The record
        // of type 9 is given no value bytes.
        byte[] r = new byte[128];
        IntRef w = new IntRef();
        WiPacket.StringToStream("int", r, w);
        WiPacket.Int8ToStream((byte) 2, r, w);
        WiPacket.Int32ToStream(-1, r, w);
        WiPacket.StringToStream("text", r, w);
        WiPacket.Int8ToStream((byte) 4, r, w);
        WiPacket.StringToStream("hello", r, w);
        WiPacket.StringToStream("dbl", r, w);
        WiPacket.Int8ToStream((byte) 6, r, w);
        IntRef d = new IntRef(w.Value);
        // The double is written in little-endian order through a ByteBuffer, which does not move
        // w, so w is moved by 8 by hand.
        java.nio.ByteBuffer.wrap(r, d.Value, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putDouble(2.5);
        w.Value += 8;
        WiPacket.StringToStream("flag", r, w);
        WiPacket.Int8ToStream((byte) 7, r, w);
        WiPacket.BoolToStream(true, r, w);
        WiPacket.StringToStream("odd", r, w);
        WiPacket.Int8ToStream((byte) 9, r, w);
        WiPacket.StringToStream("blk", r, w);
        WiPacket.Int8ToStream((byte) 5, r, w);
        WiPacket.Uint16ToStream(10, r, w);
        r[w.Value++] = (byte) 0xAB;
        r[w.Value++] = 0x01;

        WiPacket p = dataPacket(80, r, w.Value);
        String ts = DataSource.getTimestamp(p);
        StringBuffer expected = new StringBuffer();
        Util.convertToSimpleDate(1_000_000_000_500L, expected);
        assertEquals(expected.toString(), ts);

        // Records start after the 8-byte timestamp; the same idx carries from one call to the
        // next.
        IntRef idx = new IntRef(8);
        // An Int32 shows in decimal with its hex form in brackets.
        assertEquals("-1 (0xffffffff)", DataSource.createDataSource(ts, p, idx).Value);
        assertEquals("hello", DataSource.createDataSource(ts, p, idx).Value);
        DataSource dbl = DataSource.createDataSource(ts, p, idx);
        assertEquals(2.5, dbl.DoubleValue, 0);
        assertEquals("2.5", dbl.Value);
        assertEquals("true", DataSource.createDataSource(ts, p, idx).Value);
        DataSource unknown = DataSource.createDataSource(ts, p, idx);
        // The record of unknown type 9 gives an empty value and NaN, yet the record after it is
        // still read, so it took no value bytes.
        assertEquals("", unknown.Value);
        assertTrue(Double.isNaN(unknown.DoubleValue));
        // The block claims 10 bytes but only 2 remain.
        assertEquals("ab 01 ", DataSource.createDataSource(ts, p, idx).Value);
        // With no bytes left, no record is read and null comes back.
        assertNull(DataSource.createDataSource(ts, p, idx));
        // The same records in a packet with data id 70 give null at once.
        assertNull(DataSource.createDataSource(ts, dataPacket(70, r, w.Value), new IntRef(8)));
    }
}
