/*
 * Sends bundle-code requests from the DashboardController singleton to a stub portal that runs on
 * the loopback interface for the whole class. Each call returns a pair of HTTP status and body.
 * The tests check those pairs for a created code, a found code, an unknown code, an empty code, an
 * expired session and a portal that is down.
 */
package veg.network.mediaplayer.controllers;

import static org.junit.Assert.*;

import android.util.Pair;

import com.client.stub.PortalStubServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import veg.network.mediaplayer.library.R;

/**
 * Bundle-code requests against the loopback portal: surefire's jdk.net.hosts.file maps the
 * portal's host to 127.0.0.1, and its self-signed certificate is the trust store here.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardControllerTest {

    /**
     * Shared by every test; it is started once before them and stopped after them.
     */
    private static PortalStubServer portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = new PortalStubServer("portal.example", 443, new File("target/portal"));
        portal.start(5000, true);
        // The JVM trust store properties are set before any test opens a connection, so the client
        // accepts the stub's certificate.
        System.setProperty("javax.net.ssl.trustStore", portal.keyStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", portal.password());
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop();
        // Clearing the properties keeps them from affecting test classes that run later in the
        // same JVM.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    public void getThenCheckBundle() throws Exception {
        DashboardController dc = DashboardController.getInstance();
        Pair<Integer, String> got = dc.get_bundle_id("eyJ0b2tlbiI6IngifQ==");
        // A new code is answered 201.
        assertEquals(201, (int) got.first);
        JSONObject bundle = new JSONObject(got.second);
        // The token is the endpoint_channel string followed by the argument, URL-encoded: each "="
        // becomes "%3D".
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.endpoint_channel)
                + "eyJ0b2tlbiI6IngifQ%3D%3D", bundle.getString("access_token"));

        // answered only with the session cookie the POST handed out
        assertEquals(new Pair<>(200, got.second), dc.check_bundle_id(bundle.getString("code_id")));
        // An unknown code gets 404 and a JSON body whose errorType is "not_found".
        Pair<Integer, String> unknown = dc.check_bundle_id("nosuchcode");
        assertEquals(404, (int) unknown.first);
        assertEquals("not_found", new JSONObject(unknown.second).getString("errorType"));
    }

    @Test
    public void emptyCodeAndExpiredSession() throws Exception {
        DashboardController dc = DashboardController.getInstance();
        String code = new JSONObject(dc.get_bundle_id("a").second).getString("code_id");
        portal.expireSessions();
        // any request now would be answered 401
        assertEquals(new Pair<>(-1, ""), dc.check_bundle_id(""));
        assertEquals(new Pair<>(401, ""), dc.check_bundle_id(code));
    }

    @Test
    public void errorWithoutBody() {
        DashboardController dc = DashboardController.getInstance();
        // While the portal is down, both calls return 503 with an empty body. The finally block
        // brings the portal back even if an assertion fails, so later tests are not affected.
        portal.down(true);
        try {
            assertEquals(new Pair<>(503, ""), dc.get_bundle_id("a"));
            assertEquals(new Pair<>(503, ""), dc.check_bundle_id("abcdefgh"));
        } finally {
            portal.down(false);
        }
    }
}
