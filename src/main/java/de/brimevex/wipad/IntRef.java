package de.brimevex.wipad;

/**
 * A mutable int, used as an in/out parameter, e.g. as the read or write position in a byte stream.
 */
public class IntRef {
    public int Value;

    public IntRef() {
        Value = 0;
    }

    public IntRef(int value) {
        Value = value;
    }
}
