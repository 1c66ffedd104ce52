package de.brimevex.wipad;

/**
 * A transport to the gateway (TCP or Bluetooth). open() returns at once and reports through the
 * callback.
 */
public interface IWiCommDriver {
    void open(IWiCommReceiver callback, String server, String params);

    void close();

    boolean sendPacket(WiPacket pkt);
}
