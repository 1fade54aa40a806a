package veg.network.mediaplayer.logic;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayer.PlayerState;
import veg.network.mediaplayer.util.SharedSettings;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    static class Events implements Recorder.RecorderCallback {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        volatile long error = 0;

        public void Openned(MediaPlayer mp) { seen.add("Openned"); }
        public void Started(MediaPlayer mp) { seen.add("Started"); }
        public void Stopped(MediaPlayer mp) { seen.add("Stopped"); }
        public void Closed(MediaPlayer mp) { seen.add("Closed"); }
        public void Update(MediaPlayer mp) { }
        public void onError(MediaPlayer mp, long lastError) { error = lastError; seen.add("onError"); }

        void await(String event) throws InterruptedException {
            for (int i = 0; i < 500 && !seen.contains(event); i++) Thread.sleep(10);
            assertTrue(event + " in " + seen, seen.contains(event));
        }
    }

    private Application app;
    private File dir;
    private int quota;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        quota = SharedSettings.getInstance(app).RecordQuota;
        dir = Files.createTempDirectory("rec").toFile();
    }

    @After
    public void tearDown() {
        SharedSettings.getInstance().RecordQuota = quota;
    }

    private Thread open(Recorder rec, String url, Events ev) {
        RecorderConfig conf = new RecorderConfig();
        conf.setConnectionUrl(url);
        rec.Open(conf, ev, null);
        return rec.recorderThread;
    }

    @Test
    public void recordsALocalFileFromOpenToClose() throws Exception {
        File src = new File(dir, "clip.mp4");
        Files.write(src.toPath(), new byte[] {1, 2, 3, 4});
        Recorder rec = new Recorder(app);
        Events ev = new Events();
        Thread worker = open(rec, src.getPath(), ev);
        ev.await("Openned");
        assertEquals(PlayerState.Opened, rec.getState());

        RecorderConfig start = new RecorderConfig();
        start.setRecordPath(new File(dir, "out").getPath());
        start.setRecordPrefix("rec_");
        rec.Start(start);
        ev.await("Started");
        rec.Stop();
        ev.await("Stopped");
        rec.Close();

        assertFalse(worker.isAlive());
        assertEquals(PlayerState.Closed, rec.getState());
        assertEquals(Arrays.asList("Openned", "Started", "Stopped", "Closed"), ev.seen);
        File[] out = new File(dir, "out").listFiles();
        assertEquals(1, out.length);
        assertTrue(out[0].getName().startsWith("rec_"));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(out[0].toPath()));
    }

    @Test
    public void freeSpaceUnderQuotaGivesErrorAndNeverOpens() throws Exception {
        SharedSettings.getInstance().RecordQuota = Integer.MAX_VALUE;
        Recorder rec = new Recorder(app);
        Events ev = new Events();
        Thread worker = open(rec, dir.getPath(), ev);
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals(-2, ev.error);
        assertEquals(Arrays.asList("onError"), ev.seen);
        assertEquals(PlayerState.Closed, rec.getState());
    }

    @Test
    public void missingSourceEndsClosedWithoutHanging() throws Exception {
        Recorder rec = new Recorder(app);
        Events ev = new Events();
        Thread worker = open(rec, new File(dir, "none.mp4").getPath(), ev);
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals("Closed", ev.seen.get(ev.seen.size() - 1));
    }
}
