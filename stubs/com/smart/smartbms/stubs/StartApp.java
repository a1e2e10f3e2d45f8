package com.smart.smartbms.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.smart.smartbms.MainActivity;
import com.smart.smartbms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, no test: run by `mvn test -Dtest=StartApp`. Puts the stand-in BMS in range, launches
 * MainActivity, taps Scan, taps the device row, lets the app poll for about five seconds, taps
 * Read, and prints every text on the screen with its view's id name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StandInBms bms = new StandInBms();
        bms.voltage = 52.8f;
        bms.currentIn = 12.5f;
        bms.t1 = 25.5f;
        bms.t2 = 27f;
        bms.inAhSum = 320.5f;
        bms.outAhSum = 298.25f;
        bms.cycles = 42;
        bms.capacity = 100;
        bms.timer = 3600;
        bms.switchStatus = 0x03;
        for (int i = 0; i < bms.section; i++) {
            bms.cells[i] = 3.300f + i * 0.001f;
        }
        bms.balancing = 0x0005;
        bms.putInRange();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.scan).performClick();
        StandInBms.runUntil(() -> false, 100);
        shadowOf((ListView) activity.findViewById(R.id.device_list)).performItemClick(0);
        StandInBms.runUntil(() -> false, 5000);
        activity.findViewById(R.id.read).performClick();
        StandInBms.runUntil(() -> false, 1000);
        print(activity, activity.getWindow().getDecorView());
        bms.drop();
    }

    private static void print(MainActivity activity, View view) {
        if (view instanceof TextView) {
            String id = view.getId() == View.NO_ID ? "(no id)"
                    : activity.getResources().getResourceEntryName(view.getId());
            System.out.println(id + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(activity, group.getChildAt(i));
            }
        }
    }
}
