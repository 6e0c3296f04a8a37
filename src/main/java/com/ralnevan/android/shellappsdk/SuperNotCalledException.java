package com.ralnevan.android.shellappsdk;

/**
 * Thrown when an override does not call through to its super method.
 */
public class SuperNotCalledException extends RuntimeException {
    public SuperNotCalledException(String message) {
        super(message);
    }
}
