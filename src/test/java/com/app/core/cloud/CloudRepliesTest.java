/*
 * Builds AuthToken and CloudCameraDetail from reply JSON, both for replies that succeed and for
 * error replies with errorType, errorDetail and status. It checks the expiry time, the clearing of
 * a token, the fields that are read and the error values.
 */
package com.app.core.cloud;

import static org.junit.Assert.*;

import com.app.core.cloud.auth.AuthToken;
import com.app.core.cloud.model.CloudCameraDetail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudRepliesTest {

    /**
     * The time is formatted in UTC to whole seconds and has no zone suffix, so up to 999 ms of the
     * time is lost.
     */
    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /**
     * The shape of a token reply: token, expire and type.
     */
    private static JSONObject token(long expire) throws Exception {
        return new JSONObject().put("token", "abc").put("expire", iso(expire)).put("type", "media");
    }

    @Test
    public void authTokenExpiresAndClears() throws Exception {
        long now = System.currentTimeMillis();
        AuthToken future = new AuthToken(token(now + 3600_000));
        assertFalse(future.isInvalid());
        assertEquals("abc", future.getToken());
        long left = future.getRemainingTime();
        // A token set to expire one hour ahead shows between 3590 and 3600 seconds left: the
        // expiry is cut to whole seconds, and some time passes between now and the check.
        assertTrue(left > 3590_000 && left <= 3600_000);

        // An expiry one minute in the past gives a negative remaining time.
        assertTrue(new AuthToken(token(now - 60_000)).getRemainingTime() < 0);

        future.clear();
        assertTrue(future.isInvalid());
        assertNull(future.getToken());
    }

    @Test
    public void authTokenFromErrorReplyIsInvalid() throws Exception {
        AuthToken t = new AuthToken(new JSONObject()
                .put("errorType", "auth").put("errorDetail", "bad token").put("status", 401));
        assertTrue(t.isInvalid());
        assertNull(t.getToken());
        // An error reply gives a token that is invalid, has no string, and reports 1000 ms
        // remaining.
        assertEquals(1000L, t.getRemainingTime());
    }

    @Test
    public void cameraDetailSuccessAndError() throws Exception {
        JSONObject ok = new JSONObject().put("id", 7).put("url", "Front door");
        CloudCameraDetail d = new CloudCameraDetail(ok);
        assertFalse(d.isError());
        assertEquals(7, d.getId());
        assertEquals("Front door", d.getUrl());
        // getJson returns the very object passed in, not a copy.
        assertSame(ok, d.getJson());

        CloudCameraDetail e = new CloudCameraDetail(new JSONObject()
                .put("errorType", "auth").put("errorDetail", "bad token").put("status", 401));
        assertTrue(e.isError());
        assertEquals(401, e.getErrorCode());
        assertEquals("bad token", e.getErrorMessage());
        // An error reply leaves id at 0.
        assertEquals(0, e.getId());
    }
}
