package de.brimevex.wipad;

/**
 * Sends packets to the gateway.
 */
public interface IWiCommSender {
    void sendPacket(WiPacket pkt);

    int getNextTransactionId();
}
