/*
 * Callback that receives an error message together with an owner thread.
 */
package com.alvotec;

public interface ErrorHandler {
    void onError(Thread ownerThread, String msg);
}
