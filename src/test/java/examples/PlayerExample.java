/*
 * Opens a MediaPlayer on a temporary file of 1024 zero bytes and waits for it to report that play
 * succeeded. It then builds the SDK's LatencyControl by reflection and runs it on its own thread
 * against an external clock. Every 50 ms the test moves that clock to 600 ms past the elapsed
 * time, so the clock keeps its 600 ms lead. The overridden setFFRate logs each rate the control
 * sets, with the render position at that moment. After about a second the player is closed and the
 * thread gets up to a second to end.
 */
package examples;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import veg.mediaplayer.sdk.MediaPlayer;

/**
 * A LatencyControl keeps a MediaPlayer, opened on a file, on an external clock that runs 600 ms
 * ahead: it speeds the player up (3x here) until it has caught up, then sets normal speed again.
 * Run: mvn -q test -Dtest=PlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void latencyControlDrivesAPlayer() throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), new byte[1024]);

        MediaPlayer player = new MediaPlayer(RuntimeEnvironment.getApplication(), false) {
            // Every rate change the control makes passes through here; it is logged with the
            // position, then applied by the real method.
            @Override public void setFFRate(int permille) {
                System.out.println("position " + getRenderPosition() + " ms: rate set to " + permille);
                super.setFFRate(permille);
            }
        };
        final CountDownLatch playing = new CountDownLatch(1);
        player.getConfig().setConnectionUrl(file.getAbsolutePath());
        player.Open(player.getConfig(), new MediaPlayer.MediaPlayerCallback() {
            public int Status(int arg) {
                // Status codes arrive as ints and are mapped to the enum before they are compared.
                MediaPlayer.PlayerNotifyCodes code = MediaPlayer.PlayerNotifyCodes.forValue(arg);
                System.out.println("status " + code);
                if (code == MediaPlayer.PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL) playing.countDown();
                return 0;
            }
            public int OnReceiveData(ByteBuffer buffer, int trackno, long timeUS) { return 0; }
        });
        // The wait's result is not checked: after 5 s the test goes on whether or not play
        // succeeded.
        playing.await(5, TimeUnit.SECONDS);

        // LatencyControl is the SDK's own (package-private) class: speeds over 3000, over1 1500,
        // down 500, and frame limits that the player's empty buffers never reach.
        Class<?> lcClass = Class.forName("veg.mediaplayer.sdk.LatencyControl");
        Constructor<?> ctor = lcClass.getDeclaredConstructor(MediaPlayer.class,
                int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
        // Without setAccessible, newInstance on a constructor of a package-private class in
        // another package throws IllegalAccessException.
        ctor.setAccessible(true);
        Object lc = ctor.newInstance(player, 3000, 1500, 500, 100, 60, 50, 30, 40);
        Method syncMode = lcClass.getMethod("SetSyncMode", int.class);
        Method clock = lcClass.getMethod("SetExternalClock", long.class);
        syncMode.setAccessible(true);
        clock.setAccessible(true);
        syncMode.invoke(lc, 2);

        long start = System.nanoTime();
        // The external clock starts 600 ms ahead of the moment the test started timing.
        clock.invoke(lc, 600L);
        // The instance is cast to Runnable and run on its own named thread.
        Thread control = new Thread((Runnable) lc, "LatencyControl");
        control.start();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            // The clock is 600 plus the elapsed ms, so after about 500 ms it reads near 1100 and
            // the player stays behind it unless it runs faster.
            clock.invoke(lc, 600 + (System.nanoTime() - start) / 1000000);
        }
        // Prints the clock's last value beside the player position, showing how much of the 600 ms
        // lead is left.
        System.out.println("clock " + (600 + (System.nanoTime() - start) / 1000000) + " ms, player " + player.getRenderPosition() + " ms");
        player.Close();
        // Waits at most 1000 ms; the print below says whether the thread had ended.
        control.join(1000);
        System.out.println("player " + player.getState() + ", control " + (control.isAlive() ? "running" : "finished"));
        file.delete();
    }
}
