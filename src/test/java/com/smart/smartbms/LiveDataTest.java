package com.smart.smartbms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

/** Monitor values, the current chart, cells, balance and state of charge: jobs 5 to 7. */
public class LiveDataTest extends OnStandIn {

    @Test
    public void monitorPageIsShown() {
        bms.voltage = 52.8f;
        bms.currentIn = 3.5f;
        bms.t1 = 25.5f;
        bms.outAhSum = 298.25f;
        bms.cycles = 42;
        bms.timer = 3600;
        bms.switchStatus = (byte) 0x81;
        connect();
        // Waits for the first monitor page. Values show with three decimals, and the switch byte
        // shows as two hex digits.
        waitFor(() -> !text(R.id.voltage).isEmpty());
        assertEquals("总电压：52.800V", text(R.id.voltage));
        assertEquals("充电电流：3.500A", text(R.id.current_in));
        assertEquals("温度1：25.500℃", text(R.id.t1));
        assertEquals("累计放电：298.250AH", text(R.id.out_ah_sum));
        assertEquals("循环次数：42", text(R.id.cycles));
        assertEquals("运行时间：3600", text(R.id.timer));
        assertEquals("开关状态：0x81", text(R.id.switch_status));
    }

    @Test
    public void chartTitleFollowsChargingAndDischarging() {
        bms.currentIn = 5f;
        connect();
        drawView chart = activity.findViewById(R.id.chart);
        waitFor(() -> chartTexts(chart).contains("充电电流5.0A"));
        bms.currentIn = 0f;
        bms.currentOut = 7.25f;
        waitFor(() -> chartTexts(chart).contains("放电电流7.25A"));
    }

    @Test
    public void cellsAndBalanceRowsAreShown() {
        bms.section = 4;
        bms.cells[0] = 3.301f;
        bms.cells[3] = 3.342f;
        bms.balancing = 1 << 3;
        connect();
        waitFor(() -> !text(R.id.total_voltage).isEmpty());
        // Section 4 with only cells 0 and 3 set: the total is 3.301 + 3.342 = 6.643, and the two
        // zero cells make the minimum 0.000.
        assertEquals("总电压：6.643V", text(R.id.total_voltage));
        assertEquals("最高电压：3.342V", text(R.id.max_voltage));
        assertEquals("最低电压：0.000V", text(R.id.min_voltage));
        RecyclerView cells = activity.findViewById(R.id.battery_list);
        assertEquals("3.342V", ((TextView) cells.getChildAt(3).findViewById(R.id.batteryVoltage)).getText().toString());
        RecyclerView balance = activity.findViewById(R.id.balanced_list);
        // Bit 3 of the balance mask turns row 4 on, and row 3 stays off.
        assertEquals("3关闭", ((TextView) balance.getChildAt(2)).getText().toString());
        assertEquals("4开启", ((TextView) balance.getChildAt(3)).getText().toString());
    }

    @Test
    public void stateOfChargeFollowsTheCells() {
        bms.section = 2;
        bms.cells[0] = 2.5f;
        bms.cells[1] = 2.5f;
        connect();
        waitFor(() -> !text(R.id.soc).isEmpty());
        // With cells at 2.5 V, the first page shows 100% and the next shows 87%, as a fresh
        // ElectricityCalculation does.
        assertEquals("电量：100%", text(R.id.soc));
        waitFor(() -> !text(R.id.soc).equals("电量：100%"));
        assertEquals("电量：87%", text(R.id.soc));
    }

    /** The Y labels follow the largest current still in the 60-sample buffer. */
    @Test
    public void chartRangeFitsTheLargestCurrent() {
        // Built directly, outside the activity, and measured at 1000 by 1000 before any sample is
        // added.
        drawView chart = new drawView(RuntimeEnvironment.getApplication(), null);
        chart.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        chart.drawCurrent(7.9f, 0f);
        // 7.9 A gives a top of 8 in steps of 2, 8 A moves to steps of 5 up to 20, and 319 A gives
        // a top of 320.
        assertEquals(List.of("2", "4", "6", "8"), yLabels(chart));
        chart.drawCurrent(0f, 8f);
        assertEquals(List.of("5", "10", "15", "20"), yLabels(chart));
        chart.drawCurrent(0f, 319f);
        assertEquals(List.of("80", "160", "240", "320"), yLabels(chart));
        chart.drawCurrent(1f, 0f);
        // A 1 A sample keeps the 320 scale because the 319 A sample is still among the stored
        // ones.
        assertEquals(List.of("80", "160", "240", "320"), yLabels(chart));
    }

    private static List<String> yLabels(drawView chart) {
        return chartTexts(chart).subList(6, 10);
    }

    /** Texts in drawing order: six X labels, four Y labels, then the title. */
    private static List<String> chartTexts(drawView chart) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        // A new canvas for each call means only this draw's texts are recorded, in the order they
        // were drawn.
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }
}
