/*
 * Runs under Robolectric, whose ShadowLog records each log call by tag, and checks that Logger and
 * MLog print only at or above the level they were given. MLog also prints nothing unless its
 * static isSignedWithDebugKey flag is set.
 */
package com.app.common.log;

import static org.junit.Assert.*;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import veg.mediacapture.sdk.MLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void printsAtAndAboveItsLevelOnly() {
        Logger log = new com.camera.util.log.Logger("T1", Log.WARN);
        log.d("debug");
        log.info("info");
        log.warn("warn");
        log.error("error");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("T1");
        // With level WARN, only warn and error are printed.
        assertEquals(2, items.size());
        assertEquals("warn", items.get(0).msg);
        assertEquals(Log.ERROR, items.get(1).type);
    }

    @Test
    public void mlogPrintsOnlyWhileDebugKeyIsSet() {
        MLog log = new MLog("T2", Log.DEBUG);
        // With the flag off, even an error is dropped.
        MLog.isSignedWithDebugKey = false;
        log.e("hidden");
        MLog.isSignedWithDebugKey = true;
        // Verbose is below the DEBUG level, so it is dropped although the flag is on.
        log.v("below level");
        log.d("shown");
        // The flag is static, so it is reset for tests that run after this one.
        MLog.isSignedWithDebugKey = false;
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("T2");
        assertEquals(1, items.size());
        assertEquals("shown", items.get(0).msg);
    }
}
