/*
 * Callbacks for a decoding run: start, text, results, errors and end.
 */
package com.alvotec;

public interface Listener {
    void onStart();

    void onError(DecodeException exception);

    void onResult(Payload payload);

    void onText(String text);

    void onEnd();
}
