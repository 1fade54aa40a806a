/*
 * Checks that the uploader screen shows its Wi-Fi and address labels, and that its button starts
 * MyServiceFree only once a Wi-Fi connection has been reported. The first test moves the screen
 * from "no network" to connected by changing the shadow connectivity and Wi-Fi state and then
 * broadcasting the change. The second test removes the Wi-Fi service before the activity is
 * created and drives the screen through its whole lifecycle.
 */
package veg.network.mediaplayer.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.uploader.MyServiceFree;

@RunWith(RobolectricTestRunner.class)
public class UploaderActivityTest {

    @Test
    public void startsTheFreeServiceOnlyOnWifi() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        UploaderActivity a = Robolectric.buildActivity(UploaderActivity.class).setup().get();
        TextView wifi = a.findViewById(R.id.UploaderWifi);
        TextView address = a.findViewById(R.id.UploaderAddress);
        assertEquals(a.getString(R.string.file_uploader_wifi_network_not_available), wifi.getText().toString());
        assertEquals(a.getString(R.string.file_uploader_service_not), address.getText().toString());

        a.findViewById(R.id.UploaderButton).performClick();
        // Without Wi-Fi the button starts no service; it only shows the dialog read on the next
        // lines.
        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog(); // the free version's notice
        assertEquals(a.getString(R.string.dialog_free_version_uploader, a.getString(R.string.app_name)),
                shadowOf(alert).getMessage().toString());

        // The Wi-Fi info and the active network are both set before the broadcast, so the screen
        // reads the connected state when its receiver runs.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setNetworkId(3);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is only queued; idling the main looper delivers it to the screen's
        // receiver before the label is read.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The label shows the SSID wrapped in quotes, as the Wi-Fi info reports it, not the bare
        // "home".
        assertEquals("\"home\"", wifi.getText().toString());

        a.findViewById(R.id.UploaderButton).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyServiceFree.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aDeviceWithoutWifiOpensAndClosesTheScreen() {
        ActivityController<UploaderActivity> c = Robolectric.buildActivity(UploaderActivity.class);
        ((ShadowContextImpl) Shadow.extract(c.get().getBaseContext())).removeSystemService(Context.WIFI_SERVICE);
        UploaderActivity a = c.setup().get();
        // Without a Wi-Fi service the label gets a message of its own, which differs from the one
        // shown when there is no network.
        assertEquals(a.getString(R.string.file_uploader_wifi_network_not_available1),
                ((TextView) a.findViewById(R.id.UploaderWifi)).getText().toString());
        // Pause, stop and destroy must also complete without a WifiManager; any exception there
        // fails the test.
        c.pause().stop().destroy();
    }
}
