/*
 * Drives a TCP connection to a server on port 7289, frames outgoing packets with a 6-byte
 * little-endian header, and passes received bytes to a WiPacketReceiver that returns complete
 * packets. The connection moves through the states NotConnected, Connecting, Connected,
 * Disconnecting and back to NotConnected. open() returns at once, and a separate thread makes the
 * blocking connect. Once connected, an rxThread reads the socket until it fails. State changes,
 * received packets and errors all go to the IWiCommReceiver given to open(), so open() must be
 * called before anything can report. The state is changed only inside synchronized methods or
 * blocks, which lets close() and a connect still in progress settle which of them wins.
 */
package de.brimevex.wipad;

import de.brimevex.wipad.IWiCommReceiver.ConnectionState;
import de.brimevex.wipad.IWiCommReceiver.ErrorSource;
import de.brimevex.wipad.IWiCommReceiver.ErrorType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * A single instance can be reused: after close() returns it to NotConnected, open() can connect
 * again.
 */
public class TcpComm implements IWiCommDriver {
    /**
     * The port is fixed; the server string given to open() names only the host.
     */
    private final int TCP_PORT = 7289;
    private IWiCommReceiver mCallback;
    private WiPacketReceiver mPacketReceiver;
    /**
     * Written only under the instance lock. sendPacket and rxThread read it without the lock to
     * decide whether a failure is expected.
     */
    private ConnectionState mConnectionState;
    private Socket mSocket;
    private OutputStream mOStream;
    private BufferedInputStream mIStream;
    private String mServer;
    
    /**
     * Starts in NotConnected so that the first open() goes through.
     */
    public TcpComm() {
        mPacketReceiver = new WiPacketReceiver();
        mConnectionState = ConnectionState.NotConnected;
        mSocket = null;
        mOStream = null;
        mIStream = null;
    }

    /**
     * Records the callback and moves to Connecting, then leaves the socket work to a new thread.
     * The caller therefore learns the result only through connectionStateChanged or errorHappened.
     */
    @Override
    public synchronized void open(IWiCommReceiver callback, String server, String params) {
        // Any state other than NotConnected makes the call a silent no-op, and the earlier
        // callback stays in use.
        if (mConnectionState != ConnectionState.NotConnected) {
            return;
        }
        // Discards bytes buffered from an earlier connection so that the new stream is not parsed
        // as a continuation.
        mPacketReceiver.clear();
        mCallback = callback;
        
        // Cleanup server address
        mServer = server;
        // A null server throws NullPointerException here. An empty one is replaced so that the
        // connect attempt and its messages still have a host text to show.
        if (mServer.isEmpty()) {
            mServer = "???";
        }
        
        // Open socket
        mSocket = null;
        mOStream = null;
        mIStream = null;
        // The state becomes Connecting before the thread starts, so openInternal can later see
        // whether close() ran in between.
        setConnectionState(ConnectionState.Connecting, "Connecting to IP address " + mServer);
        // Socket opening (connecting) has to be done in a worker thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // openInternal runs outside open()'s lock and takes the lock only after the
                // blocking connect, so close() is not held up by a slow connect.
                openInternal();
            }
        }).start();
    }

    /**
     * This function has to be done in a worker thread.
     */
    private void openInternal() {
        // The outer catch handles IOException from the connect itself, from getting the streams
        // and from closing a late socket.
        try {
            try {
                // Blocks until the connection is made or fails.
                mSocket = new Socket(mServer, TCP_PORT);
            } catch (UnknownHostException e) {
                String infoStr = "Connnecting to IP address " + mServer + " failed:\n\n"
                        + e.getMessage();
                handleError(ErrorType.Warning, infoStr, null);
                // No socket or stream exists yet, so the state goes straight back to NotConnected
                // without the close() teardown. If close() already set NotConnected, this call
                // changes nothing.
                setConnectionState(ConnectionState.NotConnected, infoStr);
                return;
            } catch (SecurityException e) {
                String infoStr = "Connnecting to IP address " + mServer + " failed:\n\n"
                        + e.getMessage();
                handleError(ErrorType.Warning, infoStr, null);
                setConnectionState(ConnectionState.NotConnected, infoStr);
                return;
            } catch (IllegalArgumentException e) {
                String infoStr = "Connnecting to IP address " + mServer + " failed:\n\n"
                        + e.getMessage();
                handleError(ErrorType.Warning, infoStr, null);
                setConnectionState(ConnectionState.NotConnected, infoStr);
                return;
            }

            synchronized (this) {
                // If close() ran while the socket was connecting, the state is no longer
                // Connecting: the late socket is closed, and no streams or receive thread are set
                // up.
                if (mConnectionState != ConnectionState.Connecting) {
                    mSocket.close();
                    return;
                }
                // The streams must be set before rxThread starts, because its loop reads mIStream
                // at once.
                mOStream = mSocket.getOutputStream();
                mIStream = new BufferedInputStream(mSocket.getInputStream());

                // Socket was opened successfully => Start reception functionality
                new rxThread("TcpRxThread").start();

                // => Done with connecting
                setConnectionState(ConnectionState.Connected, "");
            }
        } catch (IOException e) {
            // The error is reported before close(), so the caller sees the warning before the
            // NotConnected state that carries the same text.
            String infoStr = "Connnecting to IP address " + mServer + " failed:\n\n"
                    + e.getMessage();
            handleError(ErrorType.Warning, infoStr, null);
            // Unless close() ran meanwhile, the state is still Connecting here, so close() goes
            // through the full teardown and ends in NotConnected.
            close(infoStr);
        }
    }

    @Override
    public void close() {
        close("");
    }
    
    /**
     * The info text travels only with the final NotConnected state change.
     */
    private synchronized void close(String info) {
        // This guard makes repeated or overlapping closes harmless. For example, when close()
        // shuts the stream, rxThread's read fails and calls close(info), which returns here.
        if (mConnectionState == ConnectionState.NotConnected ||
                mConnectionState == ConnectionState.Disconnecting) {
            return;
        }
        // Disconnecting is set before the streams are shut, so the IOExceptions this causes in
        // rxThread and sendPacket are recognised as part of the teardown and are not reported.
        setConnectionState(ConnectionState.Disconnecting, "");
        try {
            // Closing the socket's input stream closes the socket, so a read blocked in rxThread
            // throws and the thread ends.
            if (mIStream != null) {
                mIStream.close();
            }
            if (mOStream != null) {
                mOStream.close();
            }
        } catch (IOException e) {
            handleError(ErrorType.Warning, "Closing IP streams failed: " + e.getMessage(), e);
        }
        // This is a separate try, so the socket is still closed when closing a stream failed.
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            handleError(ErrorType.Warning, "Closing IP socket failed: " + e.getMessage(), e);
        }
        setConnectionState(ConnectionState.NotConnected, info);
    }

    /**
     * Returns false only when not Connected, or when writing fails during a teardown. An invalid
     * packet or a write failure on a live connection returns true after it is reported. Worked
     * header for Length 300, TransactionId 5, DataId 2320: 0x2C 0x01 0x05 0x00 0x10 0x09.
     */
    @Override
    public boolean sendPacket(WiPacket pkt) {
        // While Connecting the streams are not set yet.
        if (mConnectionState != ConnectionState.Connected) {
            return false;
        }
        try {
            byte[] buf = new byte[RemoteProtocol.RP_HEADER_LENGTH];
            // Each header field is checked against the unsigned 16-bit range before its two bytes
            // are written.
            if ((pkt.Length < 0) || (pkt.Length > 65535)) {
                // The ParseException only carries the reason to the catch below; its offset 0 has
                // no meaning.
                throw new ParseException("WiPacket: invalid Length", 0);
            }
            buf[0] = (byte) (pkt.Length & 0xff);
            buf[1] = (byte) ((pkt.Length >> 8) & 0xff);
            if ((pkt.TransactionId < 0) || (pkt.TransactionId > 65535)) {
                throw new ParseException("WiPacket: invalid TransactionId", 0);
            }
            buf[2] = (byte) (pkt.TransactionId & 0xff);
            buf[3] = (byte) ((pkt.TransactionId >> 8) & 0xff);
            if ((pkt.DataId < 0) || (pkt.DataId > 65535)) {
                throw new ParseException("WiPacket: invalid DataId", 0);
            }

            buf[4] = (byte) (pkt.DataId & 0xff);
            buf[5] = (byte) ((pkt.DataId >> 8) & 0xff);
            // Header, payload and flush happen without a lock. In WiCommunicator every call comes
            // from its single worker looper thread, so packets do not interleave there.
            mOStream.write(buf);
            mOStream.write(pkt.Data);
            mOStream.flush();
        } catch (ParseException e) {
            handleError(ErrorType.Error, 
                    "Invalid TX packet (DataID " + pkt.DataId + "): " + e.getMessage(), e);
            return true;
        } catch (IOException e) {
            // A write that fails because close() is tearing down the streams is expected, so
            // nothing is reported.
            if (mConnectionState == ConnectionState.NotConnected ||
                    mConnectionState == ConnectionState.Disconnecting) {
                return false;
            }
            String infoStr = "Sending a packet to IP address " + mServer + " failed:\n\n"
                    + e.getMessage();
            handleError(ErrorType.Warning, infoStr, e);
            close(infoStr);
            return true;
        }
        return true;
    }
    
    /**
     * Runs for the life of one connection and ends only when read fails or reaches end of stream.
     */
    class rxThread extends Thread {
        public rxThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            try {
                // Bytes are read in chunks of up to 100. Each call to processBytes gets the chunk
                // with its real byte count and may return zero, one or several packets.
                byte[] rxBuffer = new byte[100];
                while (true) {
                    // read blocks until at least one byte arrives, so the result is either
                    // positive or -1.
                    int nrOfBytesRead = mIStream.read(rxBuffer);
                    // End of stream: the peer closed the connection
                    if (nrOfBytesRead < 0) {
                        throw new IOException("Connection closed by peer");
                    }

                    ArrayList<WiPacket> packets = mPacketReceiver.processBytes(rxBuffer, nrOfBytesRead);
                    for (int i = 0; i < packets.size(); ++i) {
                        // The callbacks run on this receive thread; WiCommunicator only posts them
                        // on to its UI handler.
                        mCallback.packetReceived(packets.get(i));
                    }
                }
            } catch (IOException e) {
                // After close() the state is Disconnecting or NotConnected, so the failure it
                // caused ends the thread silently.
                if (mConnectionState != ConnectionState.NotConnected &&
                        mConnectionState != ConnectionState.Disconnecting) {
                    String infoStr = "Receiving data from IP address " + mServer + " failed:\n\n"
                            + e.getMessage();
                    handleError(ErrorType.Warning, infoStr, e);
                    close(infoStr);
                }
            }
        }
    }

    /**
     * Skips repeated states, so the callback sees each transition once. The callback runs while
     * the lock is held and therefore must not block.
     */
    private synchronized void setConnectionState(ConnectionState state, String info) {
        if (mConnectionState == state) {
            return;
        }
        mConnectionState = state;
        mCallback.connectionStateChanged(state, info);
    }
    
    /**
     * Every error reaches the callback with ErrorSource.Application. A stack trace is stored only
     * when an exception is passed in.
     */
    private void handleError(ErrorType type, String info, Exception e) {
        // Attach the stack trace to the error report
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.getInstance().AddCustomData("TcpComm.handleError.StackTrace", sw.toString());
        }
        mCallback.errorHappened(type, ErrorSource.Application, info);
    }
}
