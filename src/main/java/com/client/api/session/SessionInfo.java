package com.client.api.session;

/**
 * Holds the session id the server hands out in its session cookie; null until one arrives.
 */
public class SessionInfo {
    private String mSessionId = null;

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Passing null returns the holder to having no session.
     */
    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }
}
