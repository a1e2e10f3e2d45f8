package com.smart.smartbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.smart.smartbms.stubs.StandInBms;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** Start, scan, connect and poll: jobs 1 to 4. */
public class MainActivityTest extends OnStandIn {

    @Test
    public void screenOpensWithTwentyFourCellAndBalanceRows() {
        launch();
        RecyclerView cells = activity.findViewById(R.id.battery_list);
        RecyclerView balance = activity.findViewById(R.id.balanced_list);
        // Six lines of four in each grid. With no balance bit set, the last row reads 24关闭.
        assertEquals(24, cells.getChildCount());
        assertEquals(24, balance.getChildCount());
        assertEquals("24关闭", ((TextView) balance.getChildAt(23)).getText().toString());
    }

    @Test
    public void scanListsNameMacAndSignal() {
        bms.rssi = -70;
        bms.putInRange();
        launch();
        // Two scans in a row still give one row, because the list is cleared and the same device
        // is not added twice.
        tap(R.id.scan);
        tap(R.id.scan);
        ListView list = activity.findViewById(R.id.device_list);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals(bms.name, rowText(row, R.id.itemName1));
        assertEquals(bms.address, rowText(row, R.id.itemMac1));
        // The row shows a percentage derived from the raw RSSI of -70.
        assertEquals("信号强度：69%", rowText(row, R.id.signal1));
    }

    @Test
    public void connectsOverEitherService() {
        connect();
        assertTrue(bms.notifying);
        bms.drop();
        bms.service = StandInBms.FFF0;
        connect();
        assertTrue(bms.notifying);
    }

    @Test
    public void deviceWithAnotherServiceIsRefused() {
        bms.service = StandInBms.uuid("180f");
        tapDevice();
        // A device offering neither accepted service ends with the authorisation-failed status.
        waitFor(() -> text(R.id.status).equals("获取授权失败"));
    }

    @Test
    public void droppedLinkIsShown() {
        connect();
        bms.drop();
        waitFor(() -> text(R.id.status).equals("连接已断开......"));
        connect();
        // The dropped status appears both for a plain drop and for drop(8).
        bms.drop(8);
        waitFor(() -> text(R.id.status).equals("连接已断开......"));
    }

    @Test
    public void idleTickSendsValidPageRequests() {
        connect();
        waitFor(() -> bms.requests.size() >= 2);
        // Compared as a set, so either page may come first.
        assertEquals(Set.of(0x01, 0x02), new HashSet<>(bms.requests.subList(0, 2)));
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
