/*
 * Unchecked exception with a message and an optional cause; Listener.onError receives it.
 */
package com.alvotec;

public class DecodeException extends RuntimeException {

    public DecodeException(String message) {
        super(message);
    }

    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
