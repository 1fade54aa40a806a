/*
 * Drives LatencyControl.run with a Player that answers each poll with the next preset sample, read
 * as buffer fill or render position. Once the samples run out the Player reports Closed, which
 * ends run. The rates run passes to setFFRate are recorded in order and compared with the expected
 * sequence.
 */
package veg.mediaplayer.sdk;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LatencyControlTest {

    /** Plays while it has samples (one a poll), then is Closed; keeps the rates set. */
    static class Player extends MediaPlayer {
        final long[] samples;
        int polls = 0;
        final List<Integer> rates = new ArrayList<>();

        Player(long... samples) {
            super(RuntimeEnvironment.getApplication());
            this.samples = samples;
        }
        @Override public PlayerState getState() {
            return polls < samples.length ? PlayerState.Started : PlayerState.Closed;
        }
        @Override public BuffersState getInternalBuffersState() {
            // The sample becomes the first BuffersState value, and every read, here or in
            // getRenderPosition, advances polls.
            return new BuffersState((int) samples[polls++], 0, 0, 0);
        }
        @Override public long getRenderPosition() { return samples[polls++]; }
        @Override public void setFFRate(int permille) { rates.add(permille); }
    }

    @Test
    public void fullBufferRaisesRateThenItComesBackThroughSlowDown() {
        Player p = new Player(70, 0, 0, 0, 0, 0, 30);
        new LatencyControl(p).run();
        // 1500 per mille after the full first sample of 70, back to 1000, down to 950 and finally
        // 1000 again.
        assertEquals(Arrays.asList(1500, 1000, 950, 1000), p.rates);
    }

    @Test
    public void externalClockSpeedsUpBehindKeepsInBetweenAndSlowsDownAhead() {
        Player p = new Player(9000, 9800, 10050, 10600);
        LatencyControl lc = new LatencyControl(p);
        lc.SetSyncMode(LatencyControl.SYNC_MODE_EXTERNAL_CLOCK);
        // With the clock at 10000, a position of 9000 is behind it and 10600 is ahead.
        lc.SetExternalClock(10000);
        lc.run();
        // Four samples yield three rate calls, ending at 950 once the position has passed the
        // clock.
        assertEquals(Arrays.asList(1050, 1000, 950), p.rates);
    }
}
