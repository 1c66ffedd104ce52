/*
 * Constants that fix the numbers of the remote protocol: packet data IDs, a limit for transaction
 * IDs, payload type tags, property IDs and board types. TcpComm builds the 6-byte header from
 * RP_HEADER_LENGTH and writes Length, TransactionId and DataId as 16-bit little-endian values.
 * WiCommunicator wraps its transaction counter at RP_TRANSACTIONID_BRIMEVEX, sends
 * RPDID_CONNECTION_CLOSE when closing, and turns the range RPDID_ERROR to RPDID_LUA_INFO into
 * error callbacks. The class holds only static constants, so any change to a value changes what
 * goes on the wire.
 */
package de.brimevex.wipad;

/**
 * Every data ID travels in the 16-bit DataId header field, and TcpComm rejects values outside
 * 0..65535, so new IDs must stay in that range.
 */
public class RemoteProtocol {
    /****************************************************************
     * Remote Protocol
     ***************************************************************/
    /**
     * Remote Protocol
     */
    public static final int RP_VERSION = 1;
    /**
     * Remote Protocol
     */
    public static final int RP_HEADER_LENGTH = (2 + 2 + 2 );

    // ******************
    // Packet IDs
    public static final int RPDID_PING = 0;
    /**
     * General data IDs run without gaps from 0 to 20.
     */
    public static final int RPDID_PROTOCOL_VERSION = 1;
    public static final int RPDID_ALIVE = 2;
    public static final int RPDID_GET_TESTDATA = 3;
    public static final int RPDID_ATCMD = 4;
    public static final int RPDID_RESET = 5;
    public static final int RPDID_RUN_HARDWARE_TEST = 6;
    public static final int RPDID_RUN_SOFTWARE_TEST = 7;
    public static final int RPDID_RSSI = 8;
    public static final int RPDID_INTERNAL_PING = 9;
    public static final int RPDID_HEAP_DETAILS = 10;
    public static final int RPDID_BACKTRACE_ERASE_ALL = 11;
    public static final int RPDID_BACKTRACE = 12;
    public static final int RPDID_TRIGGER_ERROR = 13;
    public static final int RPDID_CONNECTION_CLOSE = 14;
    public static final int RPDID_GATEWAY_TYPE = 15;
    public static final int RPDID_DOWNLOAD_START = 16;
    public static final int RPDID_DOWNLOAD_DATA = 17;
    public static final int RPDID_DOWNLOAD_ERROR = 18;
    public static final int RPDID_DOWNLOAD_FINISH = 19;
    public static final int RPDID_DOWNLOAD_TAKE_EFFECT = 20;
    // CAN
    public static final int RPDID_ACTION = 0x51; // 81
    /**
     * The CAN IDs are written in hex with their decimal value beside them; 0x51 is listed before
     * 0x50, so the order of the lines does not follow the numbers.
     */
    public static final int RPDID_DATA = 0x50; // 80
    public static final int RPDID_CAN_MSGS = 0x52; // 82
    public static final int RPDID_STARTSTOP_CAN_STREAMER = 0x53; // 83
    public static final int RPDID_SOCKETCAN_MSG = 0x54; // 84

    // warnings and errors
    public static final int RPDID_ERROR = 32;
    /**
     * RPDID_ERROR (32) through RPDID_LUA_INFO (37) must stay one gapless block, because
     * WiCommunicator selects error packets with a >= / <= test on these two ends and then switches
     * on each of the six values. A new ID placed inside 32..37 would fall into that switch's
     * "unexpected DataId" branch.
     */
    public static final int RPDID_WARNING = 33;
    public static final int RPDID_INFO = 34;
    public static final int RPDID_LUA_ERROR = 35; // Lua scripts
    public static final int RPDID_LUA_WARNING = 36;
    /**
     * Upper end of the error block that WiCommunicator tests against.
     */
    public static final int RPDID_LUA_INFO = 37;
    public static final int RPDID_PARAM_WRITE = 48; // Parameter storage
    public static final int RPDID_PARAM_READ = 49; // Parameter storage
    public static final int RPDID_PARAM_INFO = 50;
    public static final int RPDID_LUA_RESET = 64; // Lua commands
    public static final int RPDID_LUA_TMPCHUNK_RUN = 65;
    public static final int RPDID_LUA_SAVECHUNK_START = 66;
    public static final int RPDID_LUA_SAVECHUNK_DATA = 67;
    public static final int RPDID_LUA_SAVECHUNK_ERROR = 68;
    public static final int RPDID_LUA_SAVECHUNK_FINISH = 69;
    public static final int RPDID_LUA_SAVEDCHUNK_READ_INFO = 70;
    public static final int RPDID_LUA_SAVEDCHUNK_EDIT = 71;
    public static final int RPDID_LUA_SAVEDCHUNK_DELETE = 72;
    public static final int RPDID_LUA_SAVEDCHUNK_START = 73;
    public static final int RPDID_LUA_SAVEDCHUNK_DELETE_ALL = 74;
    public static final int RPDID_LUA_THREAD_STATE = 75;
    public static final int RPDID_LUA_THREAD_DELETE = 76;
    public static final int RPDID_LUA_THREAD_READ_INFO = 77;
    /**
     * 0x4e is 78, which continues the Lua block directly after RPDID_LUA_THREAD_READ_INFO (77).
     */
    public static final int RPDID_LUA_SAVEDCHUNK_DEACTIVATE_ALL_AUTOSTARTS = 0x4e;
    /**
     * 42 lies between the error block (32..37) and the parameter IDs (48..50), so it is not caught
     * by the error-packet test.
     */
    public static final int RPDID_TESTRESULT = 42;

    /**
     * These IDs exceed 255 and so use both header bytes; for example 2320 is 0x0910, which TcpComm
     * writes as 0x10 followed by 0x09.
     */
    public static final int RPDID_SDCARD_GET_INFO = 2320;
    public static final int RPDID_SDCARD_READ = 2321;
    public static final int RPDID_SDCARD_WRITE_PATTERN = 2322;
    public static final int RPDID_SDCARD_ERASE = 2323;

    public static final int RPDID_ADSTORAGE_REPORT_STATE = 2304;
    public static final int RPDID_ADSTORAGE_REPORT_CELLS = 2305;
    public static final int RPDID_ADSTORAGE_DELETE_CELL = 2306;
    public static final int RPDID_ADSTORAGE_RECOMPACT = 2307;
    public static final int RPDID_ADSTORAGE_FORMAT = 2308;
    public static final int RPDID_ADSTORAGE_DUMP_CELL_CONTENT = 2309;
    public static final int RPDID_ADSTORAGE_REPORT_CELL_LIST = 2310;
    public static final int RPDID_ADSTORAGE_WRITE_START = 2311;
    public static final int RPDID_ADSTORAGE_WRITE_DATA = 2312;
    public static final int RPDID_ADSTORAGE_WRITE_FINISH = 2313;

    public static final int RPDID_TRACEFILE_INFO = 2336;
    public static final int RPDID_TRACEFILE_CONTENT = 2337;
    public static final int RPDID_TRACEFILE_DELETE = 2338;

    /**
     * Connection-management IDs start at 512 (0x200).
     */
    public static final int RPDID_CONNECTION_REQUEST = 512;
    public static final int RPDID_CONNECTION_STOLEN = 513;
    public static final int RPDID_RECONNECTION_POSSIBLE = 514;

    // **********
    // Remote transaction IDs
    // Transaction IDs generated by the app stay below this value.
    public static final int RP_TRANSACTIONID_BRIMEVEX = 32768;

    // ******************
    // Remote Packet Data Types
    public static final int RPPT_INT8 = 0;
    /**
     * Payload type tags are numbered in order from RPPT_INT8 = 0 up to RPPT_BOOL = 7.
     */
    public static final int RPPT_INT16 = 1;
    public static final int RPPT_INT32 = 2;
    public static final int RPPT_INT64 = 3;
    public static final int RPPT_STRING = 4;
    public static final int RPPT_BLOCK = 5;
    public static final int RPPT_DOUBLE = 6;
    public static final int RPPT_BOOL = 7;

    // ******************
    // Remote Packet Info IDs
    public static final int RPPID_SOFTWARE_NAME = 1;
    /**
     * Hardware and software info properties use 1..7. SIM and APN properties start at 256, and
     * system properties start at 272 (0x110).
     */
    public static final int RPPID_SOFTWARE_VERSION = 2;
    public static final int RPPID_CO_SW_VERSION = 3;
    public static final int RPPID_HARDWARE_NAME = 4;
    public static final int RPPID_HARDWARE_ID = 5;
    public static final int RPPID_OS_VERSION = 6;
    public static final int RPPID_MORE_HW_SW_INFO = 7;
    // SIM and APN properties
    public static final int RPPID_SIM_PINCODE = 256;
    public static final int RPPID_APN = 257;
    public static final int RPPID_APN_USERNAME = 258;
    public static final int RPPID_APN_PASSWORD = 259;
    // system properties
    public static final int RPPID_DATE_TIME = 272;
    public static final int RPPID_UTC_OFFSET = 273;
    public static final int RPPID_NTP_NAME = 274;

    // board type
    public static final int RPTID_HARDWARE = 0;
    /**
     * Board type values are separate from the data ID and property ID numbers, even where the
     * numbers match.
     */
    public static final int RPTID_BLACKBOX = 1;

    public static final int RB_MINORVERSION = 3;
    /**
     * Evaluates to 5 + 13 = 18 and is tied to RPDID_RESET, so renumbering RPDID_RESET also moves
     * this property ID.
     */
    public static final int RPPID_MEMORY = RPDID_RESET + 13;

}
