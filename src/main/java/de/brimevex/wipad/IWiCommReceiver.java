package de.brimevex.wipad;

/**
 * Receives what a communication driver reports: state changes, packets and errors.
 */
public interface IWiCommReceiver {
    enum ConnectionState {
        NotConnected, Connecting, Connected, Disconnecting, Reconnecting
    }

    /**
     * Stored as ordinals in the log list, so the order of the constants must stay.
     */
    enum ErrorType {
        Error, Warning, Info
    }

    /**
     * Application: the app itself, CoreSw: the gateway's core software, LuaScript: a gateway script.
     */
    enum ErrorSource {
        Application, CoreSw, LuaScript
    }

    void connectionStateChanged(ConnectionState connState, String connInfo);

    void packetReceived(WiPacket pkt);

    void errorHappened(ErrorType type, ErrorSource source, String message);
}
