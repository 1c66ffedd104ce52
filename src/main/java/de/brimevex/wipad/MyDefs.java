package de.brimevex.wipad;

/**
 * Definitions shared across the app.
 */
public class MyDefs {
    /**
     * Stored and passed on as its ordinal, so the order of the constants must stay.
     */
    public enum ConnectionType {
        UNKNOWN, BLUETOOTH, IP, USB
    }
}
