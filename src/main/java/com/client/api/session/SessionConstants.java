package com.client.api.session;

/**
 * Names shared by the session requests.
 */
public class SessionConstants {
    /** Name of the cookie that carries the session id. */
    public static final String COOKIE_NAME = "sessionid";
}
