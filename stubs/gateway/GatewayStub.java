/*
 * A plain stand-in for the wireless gateway device that wiPad talks to. The device itself can't be
 * had here: this program only lets the app's code run against something. It speaks the app's
 * packet format (16-bit little-endian length that counts the 6 header bytes, transaction id, data
 * id, then the data) and answers from a small plain-text scenario (see scenario.txt).
 *
 * Run: java stubs/gateway/GatewayStub.java [port] [scenario]   (defaults: 7289, scenario.txt beside it)
 * It listens on 127.0.0.1 only. Tests call serve() with a Bluetooth socket's streams too.
 */
package gateway;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GatewayStub {
    public static final int DEFAULT_PORT = 7289;

    private static class Script {
        String name;
        int autorun;
        int size;
    }

    private static class GwThread {
        int id;
        long seconds;
        long micros;
        String name;
    }

    private static class Source {
        String name;
        int type;
        String start;
        double number;
        long ticks;
    }

    private final Map<Integer, String> mParams = new LinkedHashMap<>();
    private final List<Script> mScripts = new ArrayList<>();
    private final List<GwThread> mThreads = new ArrayList<>();
    private final List<Source> mSources = new ArrayList<>();
    private final List<String[]> mLogs = new ArrayList<>();
    private final List<Integer> mReceived = new ArrayList<>();
    private int mNextThreadId = 1;
    private ServerSocket mServer;

    /**
     * Reads the scenario, one entry a line: param KEY TEXT, script NAME AUTORUN SIZE,
     * thread ID SECONDS MICROSECONDS NAME, data NAME TYPE START (type 2 int, 4 text, 6 double,
     * 7 bool), log DATAID TEXT (32 to 37). Blank lines and lines starting with # are skipped.
     */
    public GatewayStub(Reader scenario) throws IOException {
        BufferedReader in = new BufferedReader(scenario);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\s+", 5);
            switch (f[0]) {
                case "param":
                    mParams.put(Integer.parseInt(f[1]), line.split("\\s+", 3)[2]);
                    break;
                case "script":
                    Script s = new Script();
                    s.name = f[1];
                    s.autorun = Integer.parseInt(f[2]);
                    s.size = Integer.parseInt(f[3]);
                    mScripts.add(s);
                    break;
                case "thread":
                    GwThread t = new GwThread();
                    t.id = Integer.parseInt(f[1]);
                    t.seconds = Long.parseLong(f[2]);
                    t.micros = Long.parseLong(f[3]);
                    t.name = f[4];
                    mThreads.add(t);
                    mNextThreadId = Math.max(mNextThreadId, t.id + 1);
                    break;
                case "data":
                    Source d = new Source();
                    d.name = f[1];
                    d.type = Integer.parseInt(f[2]);
                    d.start = line.split("\\s+", 4)[3];
                    d.number = d.type == 2 || d.type == 6 ? Double.parseDouble(d.start) : 0;
                    mSources.add(d);
                    break;
                case "log":
                    mLogs.add(new String[]{f[1], line.split("\\s+", 3)[2]});
                    break;
                default:
                    throw new IOException("Unknown scenario entry: " + line);
            }
        }
    }

    /** The data ids of all packets received so far, in order. */
    public synchronized List<Integer> received() {
        return new ArrayList<>(mReceived);
    }

    /** The text of a parameter, e.g. 272 for the time that the app sets. */
    public synchronized String param(int key) {
        return mParams.get(key);
    }

    /** Listens on 127.0.0.1 and serves each client in a thread of its own; returns the port. */
    public int listen(int port) throws IOException {
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = mServer.accept();
                    new Thread(() -> {
                        try (Socket s = client) {
                            serve(s.getInputStream(), s.getOutputStream());
                        } catch (IOException e) {
                            // The client is gone.
                        }
                    }, "GatewayClient").start();
                }
            } catch (IOException e) {
                // Closed by close().
            }
        }, "GatewayAcceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        return mServer.getLocalPort();
    }

    public void close() throws IOException {
        if (mServer != null)
            mServer.close();
    }

    /**
     * One connection: sends the scenario's log lines, then about every second a data packet
     * (until the app sends 14), and answers each request, until the app's stream ends.
     */
    public void serve(InputStream in, OutputStream out) throws IOException {
        Session session = new Session(out);
        Thread ticker = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(1000);
                    session.send(0, 80, dataRecords());
                }
            } catch (InterruptedException | IOException e) {
                // The session is over.
            }
        }, "GatewayTicker");
        try {
            for (String[] log : mLogs)
                session.send(0, Integer.parseInt(log[0]), new Writer().string(log[1]).bytes());
            ticker.start();
            DataInputStream din = new DataInputStream(in);
            while (true) {
                byte[] header = new byte[6];
                din.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int length = h.getShort() & 0xFFFF;
                int transactionId = h.getShort() & 0xFFFF;
                int dataId = h.getShort() & 0xFFFF;
                byte[] data = new byte[length - 6];
                din.readFully(data);
                synchronized (this) {
                    mReceived.add(dataId);
                }
                if (dataId == 14) {
                    // The app closes its end right after this, which ends the session.
                    ticker.interrupt();
                    continue;
                }
                answer(session, transactionId, dataId, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
            }
        } catch (EOFException e) {
            // The app closed the connection.
        } finally {
            ticker.interrupt();
        }
    }

    private synchronized void answer(Session session, int transactionId, int dataId, ByteBuffer data) throws IOException {
        switch (dataId) {
            case 70: {
                Writer w = new Writer();
                for (Script s : mScripts)
                    w.string(s.name).int8(s.autorun).zeros(16).int32(s.size);
                session.send(transactionId, 70, w.bytes());
                break;
            }
            case 77: {
                Writer w = new Writer();
                for (GwThread t : mThreads)
                    thread(w, t);
                session.send(transactionId, 77, w.bytes());
                break;
            }
            case 49: {
                Writer w = new Writer();
                while (data.remaining() >= 4) {
                    int key = data.getInt();
                    if (mParams.containsKey(key))
                        w.int32(key).int8(4).string(mParams.get(key));
                }
                session.send(transactionId, 49, w.bytes());
                break;
            }
            case 48: {
                int key = data.getInt();
                int type = data.get();
                mParams.put(key, type == 4 ? readString(data) : Long.toString(data.getInt() & 0xFFFFFFFFL));
                break;
            }
            case 71: {
                String name = readString(data);
                String newName = readString(data);
                int autorun = data.get();
                for (Script s : mScripts) {
                    if (s.name.equals(name)) {
                        s.name = newName;
                        s.autorun = autorun;
                    }
                }
                break;
            }
            case 73: {
                String name = readString(data);
                long now = System.currentTimeMillis();
                GwThread t = new GwThread();
                t.id = mNextThreadId++;
                t.seconds = now / 1000;
                t.micros = (now % 1000) * 1000;
                t.name = name;
                mThreads.add(t);
                session.send(0, 75, thread(new Writer().int8(1), t).bytes());
                break;
            }
            case 76: {
                int id = data.getInt();
                for (GwThread t : mThreads) {
                    if (t.id == id) {
                        mThreads.remove(t);
                        session.send(0, 75, thread(new Writer().int8(0), t).bytes());
                        break;
                    }
                }
                break;
            }
            case 64:
                session.send(0, 34, new Writer().string("Script VM restarted").bytes());
                break;
            default:
                session.send(0, 33, new Writer().string("Request " + dataId + " is not supported").bytes());
                break;
        }
    }

    private static Writer thread(Writer w, GwThread t) {
        return w.int32(t.id).int32((int) t.seconds).int32((int) t.micros).string(t.name);
    }

    /** The timestamp, then each data source's value, moved on by its type's rule. */
    private synchronized byte[] dataRecords() {
        long now = System.currentTimeMillis();
        Writer w = new Writer().int32((int) (now / 1000)).int32((int) (now % 1000) * 1000);
        for (Source s : mSources) {
            w.string(s.name).int8(s.type);
            switch (s.type) {
                case 2:
                    w.int32((int) s.number);
                    s.number += 1;
                    break;
                case 6:
                    w.float64(s.number);
                    s.number += 0.125;
                    break;
                case 7:
                    w.int8(Boolean.parseBoolean(s.start) == (s.ticks % 2 == 0) ? 1 : 0);
                    break;
                default:
                    w.string(s.start + " " + s.ticks);
                    break;
            }
            s.ticks++;
        }
        return w.bytes();
    }

    private static String readString(ByteBuffer data) {
        int start = data.position();
        while (data.get() != 0) {
            // up to the terminating zero
        }
        return new String(data.array(), start, data.position() - start - 1, StandardCharsets.UTF_8);
    }

    /** Writes packets; the ticker and the answers share it. */
    private static class Session {
        private final OutputStream mOut;

        Session(OutputStream out) {
            mOut = out;
        }

        synchronized void send(int transactionId, int dataId, byte[] data) throws IOException {
            mOut.write(new Writer().int16(data.length + 6).int16(transactionId).int16(dataId).bytes());
            mOut.write(data);
            mOut.flush();
        }
    }

    /** Little-endian fields and zero-terminated strings, as the app reads them. */
    private static class Writer {
        private final ByteBuffer mBuf = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);

        Writer int8(int v) { mBuf.put((byte) v); return this; }
        Writer int16(int v) { mBuf.putShort((short) v); return this; }
        Writer int32(int v) { mBuf.putInt(v); return this; }
        Writer float64(double v) { mBuf.putDouble(v); return this; }
        Writer zeros(int n) { mBuf.put(new byte[n]); return this; }
        Writer string(String s) { mBuf.put(s.getBytes(StandardCharsets.UTF_8)).put((byte) 0); return this; }

        byte[] bytes() {
            byte[] b = new byte[mBuf.position()];
            mBuf.flip();
            mBuf.get(b);
            return b;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String scenario = args.length > 1 ? args[1] : "stubs/gateway/scenario.txt";
        GatewayStub stub = new GatewayStub(new FileReader(scenario, StandardCharsets.UTF_8));
        System.out.println("Gateway stand-in listening on 127.0.0.1:" + stub.listen(port));
        Thread.currentThread().join();
    }
}
