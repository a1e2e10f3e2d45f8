/*
 * Base class for the screen tests; each test instance gets a new StandInBms. Its helpers launch
 * MainActivity under Robolectric, scan, tap the first device and wait for the linked status. tap
 * idles the main looper after each click, so any handler messages the click posted have run before
 * the next check. The link is dropped after every test so that none carries into the next.
 */
package com.smart.smartbms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.widget.ListView;
import android.widget.TextView;

import com.smart.smartbms.stubs.StandInBms;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Drives MainActivity as a person would, on the stand-in BMS. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnStandIn {
    protected final StandInBms bms = new StandInBms();
    protected MainActivity activity;

    protected MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Puts the stand-in in range, launches the app, scans and taps the first row. */
    protected void tapDevice() {
        bms.putInRange();
        launch();
        tap(R.id.scan);
        shadowOf((ListView) activity.findViewById(R.id.device_list)).performItemClick(0);
    }

    protected void connect() {
        tapDevice();
        waitFor(() -> text(R.id.status).equals("连接成功....."));
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        shadowMainLooper().idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void waitFor(BooleanSupplier done) {
        // Fails the test if the condition is not met within runUntil's limit of 8000.
        assertTrue(StandInBms.runUntil(done, 8000));
    }

    @After
    public void dropLink() {
        bms.drop();
    }
}
