package com.cloud.sdk.util;

import java.util.ArrayList;

/**
 * A player command kept until the connection is ready.
 */
public class Command {
    /**
     * All fields are public and start unset, so args may be null.
     */
    public int type;
    public ArrayList<Object> args;
    public Object extra;
}
