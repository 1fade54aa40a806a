/*
 * Robolectric tests of two view helpers. ShadowImage is a Drawable built from a source bitmap and
 * a 40x30 size. OnSwipeTouchListener turns raw MotionEvents into tap, long-press and swipe
 * callbacks. The touch test moves the main looper's clock with idle, so callbacks posted with a
 * delay get to run between gestures.
 */
package veg.network.mediaplayer.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shadowImageDrawsAfterItsSourceWasRecycled() {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap src = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        src.eraseColor(0xFFFF0000);
        ShadowImage image = new ShadowImage(app.getResources(), src, 40, 30, new PointF(2, 2), 1);
        // Recycling the source before drawing shows the drawable needs nothing from it after
        // construction.
        src.recycle();

        Bitmap out = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.setBounds(0, 0, 40, 30);
        image.draw(new Canvas(out));
        // (19,14) is the middle of the 40x30 bounds, so the source's red must reach the drawn
        // area.
        assertEquals(0xFFFF0000, out.getPixel(19, 14));
        assertEquals(40, image.getIntrinsicWidth());

        // A null source still reports the requested size.
        ShadowImage empty = new ShadowImage(app.getResources(), null, 40, 30, new PointF(2, 2), 1);
        assertEquals(30, empty.getIntrinsicHeight());
    }

    @Test
    public void swipeListenerTurnsTouchesIntoGestures() {
        final List<String> seen = new ArrayList<>();
        // Each callback records a string. The test expects only the tap, the long press and the
        // left swipe, with no double tap.
        OnSwipeTouchListener l = new OnSwipeTouchListener(RuntimeEnvironment.getApplication(), true) {
            public void singleTap(int x, int y) { seen.add("tap " + x + "," + y); }
            public void doubleTap(int x, int y) { seen.add("double"); }
            public void longPress(int x, int y) { seen.add("long " + x + "," + y); }
            public void swipeLeft(int x, int y) { seen.add("left " + x + "," + y); }
            public void swipeRight(int x, int y) { seen.add("right"); }
            public void swipeTop() { seen.add("top"); }
            public void swipeBottom() { seen.add("bottom"); }
        };
        View v = new View(RuntimeEnvironment.getApplication());

        long t = SystemClock.uptimeMillis();
        // Returning false leaves the press unconsumed.
        assertFalse(l.onTouch(v, ev(t, t, MotionEvent.ACTION_DOWN, 50, 60)));
        l.onTouch(v, ev(t, t + 40, MotionEvent.ACTION_UP, 50, 60));
        // The idle lets delayed work finish, so the tap is reported and the next press is not
        // paired with it.
        idle(1000);

        t = SystemClock.uptimeMillis();
        l.onTouch(v, ev(t, t, MotionEvent.ACTION_DOWN, 70, 80));
        // Idling 1500 ms with the finger still down lets the long-press fire before the release.
        idle(1500);
        l.onTouch(v, ev(t, t + 1500, MotionEvent.ACTION_UP, 70, 80));
        idle(1000);

        t = SystemClock.uptimeMillis();
        // x falls from 300 to 100 in 50 ms while y moves only 5. The expected entry "left 300,100"
        // gives the press point, not the release point.
        l.onTouch(v, ev(t, t, MotionEvent.ACTION_DOWN, 300, 100));
        l.onTouch(v, ev(t, t + 20, MotionEvent.ACTION_MOVE, 220, 102));
        l.onTouch(v, ev(t, t + 40, MotionEvent.ACTION_MOVE, 140, 104));
        l.onTouch(v, ev(t, t + 50, MotionEvent.ACTION_UP, 100, 105));
        idle(1000);

        assertEquals(List.of("tap 50,60", "long 70,80", "left 300,100"), seen);
    }

    private static MotionEvent ev(long down, long time, int action, float x, float y) {
        return MotionEvent.obtain(down, time, action, x, y, 0);
    }

    private static void idle(long ms) {
        // idleFor advances the paused main looper's clock and runs every message that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
