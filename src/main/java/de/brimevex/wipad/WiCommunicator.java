/*
 * Connects an app-side IWiCommReceiver to a TCP or Bluetooth driver using two Android message
 * queues. open, close and sendPacket post messages to a worker thread with its own Looper, and the
 * worker's handler calls the chosen driver there, one message at a time. The driver reports back
 * through this class's IWiCommReceiver methods from its own threads. These methods post to this
 * Handler, which runs on the thread that built the object, so the app callback, the connection
 * state and error-packet decoding all run on that thread. close() stops the worker looper, so
 * after it later messages to the worker are no longer delivered.
 */
package de.brimevex.wipad;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Both drivers are created up front. open() only chooses which one receives the worker's calls.
 */
public class WiCommunicator extends Handler implements 
        IWiCommReceiver, IWiCommSender {
    /**
     * Constants for handling in the worker thread  
     */
    private final static int ToComm_Open = 0;
    private final static int ToComm_Close = 1;
    private final static int ToComm_SendPacket = 2;
    
    /**
     * handlers that run in the worker thread
     **/
    public class TransferToCommunicationWorldHandler extends Handler {
        /**
         * Runs on the worker thread. Each branch does nothing when no driver has been chosen.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ToComm_Open:
                if (mActiveDriver != null) {
                    // The list order matches open(): the server first, then params.
                    ArrayList<Object> params = (ArrayList<Object>) msg.obj;
                    mActiveDriver.open(WiCommunicator.this, (String) params.get(0), (String) params.get(1));
                }
                break;
            case ToComm_Close:
                if (mActiveDriver != null) {
                    mActiveDriver.close();
                }
                break;
            case ToComm_SendPacket:
                if (mActiveDriver != null) {
                    WiPacket pkt = (WiPacket) msg.obj;
                    // The boolean result is ignored, so a packet dropped because the driver is not
                    // Connected goes unreported.
                    mActiveDriver.sendPacket(pkt);
                }
                break;
            default:
                Log.d("wiPad", "WiCommunicator.handleMessage(): unexpected message received, " + msg.what);
                break;
            }
            super.handleMessage(msg);
        }     
    }
    
    /**
     * Constants for handling in the UI thread  
     */
    private final static int ToUI_ConnectionStateChanged = 0;
    /**
     * These codes repeat the values 0..2 of the ToComm codes, which does not clash because each
     * set goes only to its own handler.
     */
    private final static int ToUI_PacketReceived = 1;
    private final static int ToUI_Error = 2;
    
    /**
     * Application Handler <-> Comm Worker thread
     **/
    private IWiCommReceiver mCallback;
    /**
     * Volatile because the worker thread sets it while the constructor's thread polls for it.
     */
    private volatile TransferToCommunicationWorldHandler mToCommWorldHandler;
    private IWiCommDriver mTcpComm;
    private IWiCommDriver mBtComm;
    private IWiCommDriver mActiveDriver;
    private int mTransactionID; 
    /**
     * Changed only in the UI-side handleMessage, so it lags behind the driver's own state until
     * the posted message is handled.
     */
    private ConnectionState mConnectionState = ConnectionState.NotConnected;

    /**
     * The Handler base binds to the calling thread's Looper, which is why that thread receives
     * every callback.
     */
    public WiCommunicator(IWiCommReceiver callback) {
        // Handler has to be constructed in the UI thread
        mCallback = callback;
        mTransactionID = 0;
        mTcpComm = new TcpComm();
        mBtComm = new BtComm();
        mActiveDriver = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                mToCommWorldHandler = new TransferToCommunicationWorldHandler();
                Looper.loop();
            }
        }).start();
        // Right after the start of the communicator thread the handler will not be valid 
        // yet => Do some Polling
        while (true) {
            // Polls every millisecond until the worker thread has created its handler. An
            // interrupt is only recorded, and polling goes on, so the constructor never returns
            // without a usable handler.
            try {
                Thread.sleep(1);
                if (mToCommWorldHandler != null) 
                {
                    return;
                }
            } catch (InterruptedException e) {
                // Attach the stack trace to the error report
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                ErrorReporter.getInstance().AddCustomData("WiCommunicator.WiCommunicator.StackTrace", sw.toString());
            }
        }
    }
    
    /**
     * Checks the UI-side state, which changes only when the driver's posted messages are handled.
     */
    public void open(MyDefs.ConnectionType connType, String server, String params) {
        if (mConnectionState != ConnectionState.NotConnected) {
            throw new IllegalStateException("A connection is already established.");
        }
        // A type other than BLUETOOTH or IP keeps the previous driver, which is null after a
        // finished connection, so the worker ignores the open.
        if (connType == MyDefs.ConnectionType.BLUETOOTH) {
            mActiveDriver = mBtComm;
        } else if (connType == MyDefs.ConnectionType.IP){
            mActiveDriver = mTcpComm;
        }
        
        Message msg = new Message();
        msg.what = ToComm_Open;
        ArrayList<Object> params_tmp = new ArrayList<Object>(2);
        params_tmp.add(server);
        params_tmp.add(params);
        msg.obj = params_tmp;
        mToCommWorldHandler.sendMessage(msg);
    }
    
    /**
     * The close runs on the worker thread, and the resulting state changes come back
     * asynchronously. The worker thread ends after the close.
     */
    public void close() {
        // The gateway is told first, while the driver still sends: once it is Disconnecting, the
        // close packets queued on that state change are dropped.
        sendPacket(new WiPacket(getNextTransactionId(), RemoteProtocol.RPDID_CONNECTION_CLOSE, 0));
        // The close message is queued after the send message, so the worker passes the close
        // packet to the driver first.
        mToCommWorldHandler.sendEmptyMessage(ToComm_Close);
        // quitSafely still runs messages already due, including the send and the close above,
        // before the looper stops.
        mToCommWorldHandler.getLooper().quitSafely();
    } 
    
    public ConnectionState getConnectionState() {
        return mConnectionState;
    }
    
    @Override
    public void sendPacket(WiPacket pkt) {
        Message msg = new Message();
        msg.what = ToComm_SendPacket;
        msg.obj = pkt;
        mToCommWorldHandler.sendMessage(msg);
    }
    
    /**
     * Counts 1, 2, ..., 32767 and then wraps to 0. For example, 32767 becomes 32768, fails the
     * limit test and becomes 0. IDs from 32768 to 65535 in the 16-bit field are never produced
     * here. An ID is used up even when its packet is dropped.
     */
    @Override
    public int getNextTransactionId() {        
        mTransactionID++;
        if (mTransactionID >= RemoteProtocol.RP_TRANSACTIONID_BRIMEVEX) {
            mTransactionID = 0;
        }
        return mTransactionID;
    }
    
    /**********************************************************************************************
     * UI Handler <-> Callback functions
     **********************************************************************************************/
    /**
     * class meant to be used for being able to pass on the connectionState to Comm
     * and UI thread simultaneously with a single message.
     */
    class ConnectionStateChangedWrapper {
        public ConnectionState mConnState;
        public String mConnInfo;
        
        public ConnectionStateChangedWrapper(ConnectionState connState, String errInfo) {
            mConnState = connState;
            mConnInfo = errInfo;
        }
    };
    
    /**
     * Called on driver threads; posting to this Handler moves the change onto the owning thread.
     */
    @Override
    public void connectionStateChanged(ConnectionState connState, String connInfo) {
        Message msg = new Message();
        msg.what = ToUI_ConnectionStateChanged;
        msg.obj = new ConnectionStateChangedWrapper(connState, connInfo);
        sendMessage(msg);
    }

    @Override
    public void packetReceived(WiPacket pkt) {
        Message msg = new Message();
        msg.what = ToUI_PacketReceived;
        msg.obj = pkt;
        sendMessage(msg);
    }
    
    /**
     * class meant to be used for being able to pass on the error information to Comm
     * and UI thread simultaneously with a single message.
     */
    class ErrorHappenedWrapper {
        public ErrorType mType;
        public ErrorSource mSource;
        public String mMessage;
        
        public ErrorHappenedWrapper(ErrorType type, ErrorSource source, String msg) {
            mType = type;
            mSource = source;
            mMessage = msg;
        }
    };
    
    @Override
    public void errorHappened(ErrorType type, ErrorSource source, String message) {
        Message msg = new Message();
        msg.what = ToUI_Error;
        msg.obj = new ErrorHappenedWrapper(type, source, message);
        sendMessage(msg);
    }

    /**
     * Runs on the thread that built the object. It applies state changes, filters and decodes
     * packets, and passes everything on to the app callback.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case ToUI_ConnectionStateChanged:
        {
            ConnectionStateChangedWrapper obj = (ConnectionStateChangedWrapper) msg.obj;
            mConnectionState = obj.mConnState;
            // Clearing the driver on NotConnected makes the next open() choose one again.
            if (obj.mConnState == ConnectionState.NotConnected) {
                mActiveDriver = null;
            }
            mCallback.connectionStateChanged(obj.mConnState, obj.mConnInfo);
            if (obj.mConnState == ConnectionState.Disconnecting) {
                sendPacket(new WiPacket(getNextTransactionId(), RemoteProtocol.RPDID_CONNECTION_CLOSE, 0));
            }
        }
        break;
        case ToUI_PacketReceived:
        {
            WiPacket pkt = (WiPacket) msg.obj;
            /**
             * ignore packets once we are out of connected state.
             */
            if (mConnectionState != ConnectionState.Connected) return;

            // Error, warning and info packets also reach packetReceived first, and then reach
            // errorHappened a second time.
            mCallback.packetReceived(pkt);
            
            /**
             * Handle the ERROR, WARNING, INFO Packets and pass it to UI as callback functions
             */
            if (pkt.DataId >= RemoteProtocol.RPDID_ERROR && pkt.DataId <= RemoteProtocol.RPDID_LUA_INFO) {
                ErrorType errType;
                ErrorSource errSource;
                switch (pkt.DataId) {
                case RemoteProtocol.RPDID_ERROR:
                    errType = ErrorType.Error;
                    errSource = ErrorSource.CoreSw;
                    break;
                case RemoteProtocol.RPDID_WARNING:
                    errType = ErrorType.Warning;
                    errSource = ErrorSource.CoreSw;
                    break;
                case RemoteProtocol.RPDID_INFO:
                    errType = ErrorType.Info;
                    errSource = ErrorSource.CoreSw;
                    break;
                case RemoteProtocol.RPDID_LUA_ERROR:
                    errType = ErrorType.Error;
                    errSource = ErrorSource.LuaScript;
                    break;
                case RemoteProtocol.RPDID_LUA_WARNING:
                    errType = ErrorType.Warning;
                    errSource = ErrorSource.LuaScript;
                    break;
                case RemoteProtocol.RPDID_LUA_INFO:
                    errType = ErrorType.Info;
                    errSource = ErrorSource.LuaScript;
                    break;
                default:
                    String errorText = "Packet with unexpected DataId (" + pkt.DataId + ") received.";
                    errorHappened(ErrorType.Error, ErrorSource.Application, errorText);
                    return;
                }
                // The message text is read from the start of the packet data.
                IntRef pos = new IntRef(0);
                String string = WiPacket.StringFromStream(pkt.Data, pos);
                mCallback.errorHappened(errType, errSource, string);
            }
        }
        break;
        case ToUI_Error:
        {
            ErrorHappenedWrapper err = (ErrorHappenedWrapper) msg.obj;
            mCallback.errorHappened(err.mType, err.mSource, err.mMessage);
        }
        break;
        default:
            Log.d("wiPad", "TransferToCommunicationWorldHandler.handleMessage(): unexpected message received, " + msg.what);
            break;
        }
        super.handleMessage(msg);
    }
}
