package de.brimevex.wipad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Bluetooth RFCOMM driver. The state moves NotConnected -> Connecting -> Connected ->
 * Disconnecting -> NotConnected. Callbacks can arrive on the caller's thread, on the connect
 * thread or on the receive thread.
 */
public class BtComm implements IWiCommDriver {
    /**
     * The standard Serial Port Profile UUID. The remote device must offer a service record with
     * this UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    private IWiCommReceiver mCallback;
    private String mRemoteBtAddress;
    private String mRemoteBtDevice;

    private WiPacketReceiver mPacketReceiver = new WiPacketReceiver();
    private IWiCommReceiver.ConnectionState mConnectionState = IWiCommReceiver.ConnectionState.NotConnected;

    // BT socket, to do Bluetooth I/O
    private BluetoothSocket mSocket = null;
    private OutputStream mOStream = null;
    private InputStream mIStream = null;

    /**
     * Open the comm connection. This method returns instantly,
     * but may later call through the given callback to signal successful opening,
     * connection state changes and data receiption.
     *
     * @param callback The callback for IWiCommReceiver implementation.
     *                 Either pass 'this', if your WiComm class already implements IWiCommReceiver,
     *                 or create a new instance of IWiCommReceiver.
     */
    @Override
    public synchronized void open(IWiCommReceiver callback, String BtAddress, String BtDevice) {
        // A repeated open() while connecting or connected is ignored without any callback.
        if (mConnectionState != IWiCommReceiver.ConnectionState.NotConnected)
            return;

        // Clear Rx buffer and status
        mPacketReceiver.clear();

        // Save callback and Bluetooth address
        mCallback = callback;

        mRemoteBtAddress = BtAddress;
        // BtAddress must be non-null, because isEmpty() is called on it. "???" is rejected later
        // by getRemoteDevice(), which reports it as a warning.
        if (mRemoteBtAddress.isEmpty()) {
            mRemoteBtAddress = "???";
        }

        mRemoteBtDevice = BtDevice;
        if (mRemoteBtDevice.isEmpty()) {
            mRemoteBtDevice = "???";
        }

        // Drop references from a previous connection so that close() never closes stale streams.
        mSocket = null;
        mOStream = null;
        mIStream = null;

        // The state is Connecting before the thread starts. If close() runs while connect()
        // blocks, the check in openInternal() sees the changed state.
        setConnectionState(IWiCommReceiver.ConnectionState.Connecting, "Connecting to wireless device " + mRemoteBtDevice);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Connect in a separate thread, so open() returns instantly
                openInternal();
            }
        }).start();
    }

    /**
     * See open(). This method runs in a separate thread.
     */
    private void openInternal() {
        try {
            // Open remote BT device
            BluetoothDevice dev;
            try {
                dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mRemoteBtAddress);
            } catch (IllegalArgumentException ex) {
                String msg = "Connecting to wireless device " + mRemoteBtDevice + " failed:\n\n" + ex.getMessage();
                handleError(IWiCommReceiver.ErrorType.Warning, msg, null);
                // No socket exists yet, so the state is reset directly instead of going through
                // close().
                setConnectionState(IWiCommReceiver.ConnectionState.NotConnected, msg);
                return;
            }

            // A running discovery slows down connect(), so it is cancelled first.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

            // Initiate connection, and block until error happened or remote answered
            mSocket = dev.createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until the remote side answers or the attempt fails with an IOException.
            mSocket.connect();

            // No error yet, i.e. connect() was successful? Activate connected mode!
            synchronized (BtComm.this) {
                // Same monitor as open(), close() and setConnectionState(). If close() ran while
                // connect() was blocking, no streams are opened and no receive thread is started,
                // and a socket that close() did not see yet is closed here.
                if (mConnectionState == IWiCommReceiver.ConnectionState.Connecting) {
                    mOStream = mSocket.getOutputStream();
                    mIStream = mSocket.getInputStream();

                    // Launch packet receive thread
                    new rxThread("BtRxThread").start();

                    // Signal connection state change
                    setConnectionState(IWiCommReceiver.ConnectionState.Connected, "");
                } else {
                    mSocket.close();
                }
            }
        } catch (IOException ex) {
            // Error during connection establishment. Close and report.
            String msg = "Connnecting to wireless device " + mRemoteBtDevice + " failed:\n\n" + ex.getMessage();
            handleError(IWiCommReceiver.ErrorType.Warning, msg, null);
            // The state is still Connecting here, so close() proceeds. With null streams, only the
            // socket is closed.
            close(msg);
        }
    }

    /**
     * Close the comm connection.
     */
    @Override
    public void close() {
        // An empty message marks a regular close.
        close("");
    }

    /**
     * See close(). This internal method allows to supply a close error message.
     */
    private synchronized void close(String errmsg) {
        // Guards against re-entry. After close() shuts the streams, the receive thread's read
        // fails and would otherwise call close() again.
        if (mConnectionState == IWiCommReceiver.ConnectionState.NotConnected
                || mConnectionState == IWiCommReceiver.ConnectionState.Disconnecting)
            return;

        try {
            // Disconnecting is set before the streams close, so the resulting IOExceptions in the
            // receive thread and in sendPacket() return quietly instead of reporting errors.
            setConnectionState(IWiCommReceiver.ConnectionState.Disconnecting, "");

            // Close Streams
            if (mIStream != null) {
                mIStream.close();
            }
            if (mOStream != null) {
                mOStream.close();
            }
        } catch (IOException ex) {
            // Exception while closing data streams
            handleError(IWiCommReceiver.ErrorType.Warning, "Closing BT streams failed: " + ex.getMessage(), ex);
        }

        // Separate try, so a failed stream close still closes the socket.
        try {
            // Close socket
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException ex) {
            // Exception while closing socket
            handleError(IWiCommReceiver.ErrorType.Warning, "Closing BT socket failed: " + ex.getMessage(), ex);
        }
        setConnectionState(IWiCommReceiver.ConnectionState.NotConnected, errmsg);
    }

    /**
     * Send a packet to the remote device.
     *
     * @param packet The packet to send
     * @return true, unless we're not connected
     */
    @Override
    public boolean sendPacket(WiPacket packet) {
        // Returns false unless Connected: while Connecting the streams are not set yet. The state
        // is read here without holding the monitor.
        if (mConnectionState != IWiCommReceiver.ConnectionState.Connected)
            return false;

        try {
            // Convert WiPacket to Byte-Stream and send to target device
            byte[] header = new byte[RemoteProtocol.RP_HEADER_LENGTH];

            // Length of packet (16-Bit, little endian)
            int len = packet.Length;
            // Out-of-range values abort this packet instead of being truncated to 16 bits.
            if ((len < 0) || (len > 0xffff)) {
                throw new ParseException("WiPacket: invalid Length", 0);
            }

            header[0] = (byte) (len & 0xff);
            header[1] = (byte) ((len >> 8) & 0xff);

            // TransactionIds (16-Bit, little endian)
            int id = packet.TransactionId;
            if ((id < 0) || (id > 0xffff)) {
                throw new ParseException("WiPacket: invalid TransactionId", 0);
            }
            header[2] = (byte) (id & 0xff);
            header[3] = (byte) ((id >> 8) & 0xff);

            // DataId
            int dataId = packet.DataId;
            if ((dataId < 0) || (dataId > 0xffff)) {
                throw new ParseException("WiPacket: invalid DataId", 0);
            }
            header[4] = (byte) (dataId & 0xff);
            header[5] = (byte) ((dataId >> 8) & 0xff);

            // Header created. Send it now.
            mOStream.write(header);

            // Send payload
            mOStream.write(packet.Data);
            // Header and payload are flushed together as one packet.
            mOStream.flush();
        } catch (ParseException ex) {
            // Error converting a WiPacket instance to a byte array.
            // Log error and renounce this transmission.
            handleError(IWiCommReceiver.ErrorType.Error, "Invalid TX packet (DataID " + packet.DataId + "): " + ex.getMessage(), ex);
        } catch (IOException ex) {
            // Sending of data resulted in an error. Close socket and report.
            if (mConnectionState == IWiCommReceiver.ConnectionState.NotConnected
                    || mConnectionState == IWiCommReceiver.ConnectionState.Disconnecting)    // state changed in the meantime?
                return false;
            // Reached only if nobody else is already tearing down the connection.
            String msg = "Sending a packet to BT device " + mRemoteBtDevice + " failed:\n\n" + ex.getMessage();
            handleError(IWiCommReceiver.ErrorType.Warning, msg, ex);
            close(msg);
        }
        // True also after an invalid packet was dropped or a send failure closed the connection.
        return true;
    }

    /**
     * The callback fires only on a real change and runs while this monitor is held. Callback code
     * must not wait on another thread that calls into this driver.
     */
    private synchronized void setConnectionState(IWiCommReceiver.ConnectionState state, String errmsg) {
        if (mConnectionState == state)
            return;

        mConnectionState = state;
        mCallback.connectionStateChanged(mConnectionState, errmsg);
    }

    /**
     * A stack trace is attached only when an exception is given. The error source is always
     * Application.
     */
    private void handleError(IWiCommReceiver.ErrorType type, String errmsg, Exception ex) {
        if (ex != null) {
            // Append stack trace for later report
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            ErrorReporter.getInstance().AddCustomData("BtComm.handleError.StackTrace", sw.toString());
        }

        mCallback.errorHappened(type, IWiCommReceiver.ErrorSource.Application, errmsg);
    }

    /**
     * Started only after the streams are set. The loop ends only by an IOException, which close()
     * causes by closing the input stream.
     */
    class rxThread extends Thread {
        // Constructor
        public rxThread(String name) {
            super(name);
        }

        // Main thread of BT receiver.
        public void run() {
            try {
                int rdlen;
                // A packet may span several reads. mPacketReceiver keeps partial data between
                // calls, which is why open() clears it.
                byte[] rdbuf = new byte[100];
                ArrayList<WiPacket> packets;

                while (true) {
                    // Block until we receive some data
                    rdlen = mIStream.read(rdbuf);

                    // Parse received bytes into packets
                    packets = mPacketReceiver.processBytes(rdbuf, rdlen);

                    // Handle received packet(s)
                    for (int i = 0; i < packets.size(); i++) {
                        // Runs on the receive thread, not the thread that called open().
                        mCallback.packetReceived(packets.get(i));
                    }
                }
            } catch (IOException ex) {
                // Connection lost
                if (mConnectionState == IWiCommReceiver.ConnectionState.NotConnected
                        || mConnectionState == IWiCommReceiver.ConnectionState.Disconnecting)
                    return;
                String msg = "Receiving data from BT device " + mRemoteBtDevice + " failed:\n\n" + ex.getMessage();
                handleError(IWiCommReceiver.ErrorType.Warning, msg, ex);
                close(msg);
            }
        }
    }
}
