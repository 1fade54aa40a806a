/*
 * Each event passed to onTouch goes to a GestureDetector, which calls back into the inner
 * GestureListener; that listener classifies the gesture and calls one of the abstract methods,
 * which subclasses implement. A single tap is reported only once a double tap is ruled out. A long
 * press can buzz first, and a fling counts as a swipe only past the distance and speed limits
 * below. Vertical swipes carry no point.
 */
package veg.network.mediaplayer.util;

import android.content.Context;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touches on a view into taps, long presses and swipes. Taps and horizontal swipes carry
 * the point where the gesture started. onTouch never consumes the event, so the view still
 * scrolls.
 */
public abstract class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * A fling is a swipe only if it travels more than 100 px along its main axis and moves faster
     * than 100 px/s on that axis; e.g. dx 150, dy 40, velocityX 800 is a swipe, but dx 80 is not.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    /**
     * Built once in the constructor and fed only by onTouch.
     */
    private final GestureDetector gestureDetector;
    private final Context context;
    /**
     * When true, a long press buzzes for 50 ms before longPress is called.
     */
    private final boolean isVibrate;

    public OnSwipeTouchListener(Context context, boolean isVibrate) {
        this.context = context;
        this.isVibrate = isVibrate;
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public abstract void singleTap(int x, int y);

    public abstract void doubleTap(int x, int y);

    public abstract void longPress(int x, int y);

    public abstract void swipeLeft(int x, int y);

    public abstract void swipeRight(int x, int y);

    public abstract void swipeTop();

    public abstract void swipeBottom();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result is dropped, so what the listener methods return only matters to
        // the detector itself.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * This fires only after the double-tap timeout has passed without a second tap, so one
         * pair of taps gives doubleTap and never two singleTap calls.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            singleTap((int) e.getX(), (int) e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            doubleTap((int) e.getX(), (int) e.getY());
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (isVibrate) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // getSystemService may return null on a device without a vibrator; then only
                // longPress runs.
                if (vibrator != null)
                    vibrator.vibrate(50);
            }
            longPress((int) e.getX(), (int) e.getY());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // With no start event there is no distance to measure, so no swipe is reported.
            if (e1 == null)
                return false;
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // The larger movement picks the axis; a tie such as dx 120, dy 120 goes to the
            // vertical branch.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    // Screen x grows to the right, so a positive diffX is a move to the right.
                    if (diffX > 0)
                        swipeRight((int) e1.getX(), (int) e1.getY());
                    else
                        swipeLeft((int) e1.getX(), (int) e1.getY());
                    return true;
                }
            } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                // Screen y grows downward, so a positive diffY gives swipeBottom.
                if (diffY > 0)
                    swipeBottom();
                else
                    swipeTop();
                return true;
            }
            // Reached when the main-axis distance or speed is at or under its limit.
            return false;
        }
    }
}
