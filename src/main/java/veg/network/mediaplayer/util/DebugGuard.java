/*
 * Two compile-time constants, both false, named for logging and for sending logs.
 */
package veg.network.mediaplayer.util;

public class DebugGuard {

    public static final boolean SEND_LOG = false;

    public static final boolean LOG = false;
    
    
}
