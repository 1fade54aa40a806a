/*
 * Checks SharedSettings, a singleton over the default SharedPreferences. A first getInstance
 * writes defaults, and values saved by one instance are read back by a fresh one. Stored values in
 * an older layout are adjusted when loaded. The @Before hook clears the static _inst field by
 * reflection, so each test, and the restart simulated mid-test, starts with no cached instance.
 */
package veg.network.mediaplayer.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A new process: the singleton outlives a test's Application. */
    @Before
    public void newProcess() throws Exception {
        // Without this reset the static instance would stay bound to an earlier test's
        // Application.
        Field f = SharedSettings.class.getDeclaredField("_inst");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void firstRunStoresDefaultsAndANewInstanceReadsChangedValues() throws Exception {
        SharedSettings s = SharedSettings.getInstance(context);
        assertSame(s, SharedSettings.getInstance());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(512, prefs.getInt("RecordQuota", -1));
        assertEquals(60, prefs.getInt("RecordStop", -1)); // not the pro edition
        assertEquals(3, prefs.getInt("GestureControlLeft", -1));
        assertTrue(prefs.getString("RecordPath", "").endsWith("/" + context.getString(veg.network.mediaplayer.library.R.string.recorder_path)));

        s.mSortOrder = 3;
        s.RecordSplitBySize = 0;
        s.savePrefSettings();
        // 1L << 40 is past the int range, so the round trip shows the value is kept as a long.
        s.setLongValueForKey("lastScan", 1L << 40);
        // The singleton is dropped but the preferences are not, so t has to load everything from
        // storage.
        newProcess();
        SharedSettings t = SharedSettings.getInstance(context);
        assertNotSame(s, t);
        assertEquals(3, t.mSortOrder);
        assertEquals(1, t.RecordSplitBySize); // at least 1
        assertEquals(1L << 40, t.getLongValueForKey("lastScan"));
    }

    @Test
    public void storedValuesOfAnOlderSchemaAreMended() {
        // These values are seeded before the first getInstance, so loading them is what mends
        // them: playerShowInfo 1 becomes 4 at version 1, quota 5 becomes 10, and SortOrder 2 lands
        // in mSortOrder_trim.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("playerShowInfo", 1).putInt("RecordQuota", 5).putInt("SortOrder", 2).commit();
        SharedSettings s = SharedSettings.getInstance(context);
        assertEquals(4, s.playerShowInfo);
        assertEquals(1, s.playerShowInfoVer);
        assertEquals(10, s.RecordQuota);
        assertEquals(2, s.mSortOrder_trim);
        // The version is also written back, so the mended state persists.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("playerShowInfoVer", 0));
    }
}
