package com.smart.smartbms.stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Stand-in for a device's clock, for Robolectric only (registered in robolectric.properties).
 * Robolectric's paused clock makes SystemClock.sleep return at once, so the poll thread of
 * mBlueToothCallback.Intervalevent would spin and flood the main looper with idle ticks. Here
 * sleep really sleeps, then moves the clock on by as much, which keeps the app at a device's pace.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class SleepingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }
}
