/*
 * Checks that a timer built with a 30000 period calls back as soon as it starts, repeats only
 * while the callback re-arms it, and that stopRepeatCall ends the calls, fires the stop callback
 * once and leaves isRunning false. The main looper is idled or advanced by hand, so ticks come
 * only when the test moves the clock.
 */
package com.driver.hire_me.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RepeatTimerManagerTest {

    private int ticks, stops;

    @Test
    public void repeatsWhileReArmedAndStopsOnStop() {
        // A one-slot array lets the anonymous callback reach the manager, which is assigned only
        // after the callback is built.
        RepeatTimerManager[] manager = new RepeatTimerManager[1];
        manager[0] = new RepeatTimerManager(new RepeatTimerManager.RepeatTimerManagerCallBack() {
            @Override
            public void onRepeatPerfrom() {
                ticks++;
                if (manager[0].isRunning()) manager[0].setTimerForRepeat();
            }

            @Override
            public void onStopRepeatPerfrom() {
                stops++;
            }
        }, 30000);

        manager[0].startRepeatCall();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ticks);
        // Advancing 61 s gives ticks at 30 s and 60 s, so the count goes from 1 to 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(3, ticks);

        manager[0].stopRepeatCall();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(3, ticks);
        assertEquals(1, stops);
        assertFalse(manager[0].isRunning());
    }
}
