/*
 * Holds one value decoded from a data packet: its name, display text, shared timestamp, wire type
 * code and, for doubles only, the numeric value. createDataSource reads one record at the caller's
 * index and advances that index, so a caller loops over the payload after getTimestamp has
 * formatted its 8-byte header.
 */
package de.brimevex.wipad;

public class DataSource {
    public String Name;
    public String Value;
    public String Timestamp;
    public int Type;
    public double DoubleValue;

    public DataSource(String name, String value, String timestamp, int type, double doubleValue) {
        Name = name;
        Value = value;
        Timestamp = timestamp;
        Type = type;
        DoubleValue = doubleValue;
    }

    public static DataSource createDataSource(String timestamp, WiPacket p, IntRef idx) {
        // Returns null, without moving the index, for any other packet type or when the index is
        // already at or past the end.
        if (p.DataId != RemoteProtocol.RPDID_DATA)
            return null;
        if (idx.Value >= p.DataLength())
            return null;

        String name = WiPacket.StringFromStream(p.Data, idx);
        byte typeCode = WiPacket.Int8FromStream(p.Data, idx);
        String value = "";
        // Unknown type codes read no value bytes and keep this empty text and NaN.
        double val = Double.NaN;

        switch (typeCode) {
            case RemoteProtocol.RPPT_INT32:
                int iVal = WiPacket.Int32FromStream(p.Data, idx);
                // For example, 255 shows as "255 (0xff)" and -1 as "-1 (0xffffffff)".
                value = Integer.toString(iVal) + " (0x" + Integer.toHexString(iVal) + ")";
                break;

            case RemoteProtocol.RPPT_DOUBLE:
                val = WiPacket.DoubleFromStream(p.Data, idx);
                value = Double.toString(val);
                break;

            case RemoteProtocol.RPPT_STRING:
                value = WiPacket.StringFromStream(p.Data, idx);
                break;

            case RemoteProtocol.RPPT_BLOCK:
                int len = WiPacket.Uint16FromStream(p.Data, idx);
                // The declared length is clamped to the bytes left; for example, a length of 10
                // with 6 bytes remaining reads 6, shown as two hex digits and a space each.
                int remaining = Math.max(0, p.DataLength() - idx.Value);
                if (len > remaining)
                    len = remaining;
                byte[] bytes = WiPacket.BytesFromStream(p.Data, idx, len);
                StringBuffer sb = new StringBuffer(3 * len);
                for (int i = 0; i < len; ++i)
                    sb.append(String.format("%02x ", bytes[i]));
                value = sb.toString();
                break;

            case RemoteProtocol.RPPT_BOOL:
                value = Boolean.toString(WiPacket.BoolFromStream(p.Data, idx));
                break;
        }

        // DoubleValue stays NaN for every type except double.
        return new DataSource(name, value, timestamp, typeCode, val);
    }

    public static String getTimestamp(WiPacket p) {
        IntRef idx = new IntRef();
        long secs = WiPacket.Uint32FromStream(p.Data, idx);
        long microsecs = WiPacket.Uint32FromStream(p.Data, idx);
        // Sub-millisecond parts are dropped; for example, 100 s and 250000 µs give 100250 ms.
        long millis = 1000 * secs + microsecs / 1000;

        StringBuffer sb = new StringBuffer();
        Util.convertToSimpleDate(millis, sb);
        return sb.toString();
    }
}
