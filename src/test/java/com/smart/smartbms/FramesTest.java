/*
 * Builds monitor and battery pages with ByteBuffer, which writes big-endian, and checks every
 * field that MonitorType and BatteryType decode from them. The offsets built here are the layout
 * the decoders read, so a change on either side shows up as a wrong field. Each decoder also
 * rejects a page that is one byte short.
 */
package com.smart.smartbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;

/** Decoding of the monitor and battery pages, and the byte helpers beside them. */
public class FramesTest {

    /**
     * Layout: four header bytes, two zero shorts, the discharge bit mask at 8, three floats from
     * 12, and cells from 24. 24 cells of four bytes each end exactly at 120.
     */
    private static ByteBuffer batteryPage(int section, int discharging, float... cells) {
        ByteBuffer page = ByteBuffer.allocate(120);
        page.put((byte) 0x02).put((byte) 120).put((byte) section).put((byte) 1).putShort((short) 0);
        page.putShort((short) 0).putInt(discharging).putFloat(10.5f).putFloat(20.25f).putFloat(0.01f);
        for (float cell : cells) {
            page.putFloat(cell);
        }
        return page;
    }

    @Test
    public void batteryPageIsDecoded() {
        BatteryType battery = new BatteryType();
        // Three cells: the total is 3.30 + 3.35 + 3.31 = 9.96, and the average is 9.96 / 3 = 3.32.
        assertTrue(battery.SetValues(batteryPage(3, 0x00800001, 3.30f, 3.35f, 3.31f).array()));
        assertEquals(3, battery.Section);
        assertEquals(0x00800001, battery.Dischargestate);
        assertEquals(10.5f, battery.OUT_AH, 0f);
        assertEquals(20.25f, battery.IN_AH, 0f);
        assertEquals(3.35f, battery.Max, 0f);
        assertEquals(3.30f, battery.Mini, 0f);
        assertEquals(9.96f, battery.Total_Voltage, 1e-5f);
        assertEquals(3.32f, battery.average, 1e-5f);
        assertFalse(new BatteryType().SetValues(new byte[119]));
    }

    @Test
    public void cellTwelveIsNudgedOnlyWhenNothingDischarges() {
        float[] cells = new float[13];
        java.util.Arrays.fill(cells, 3.300f);
        cells[12] = 3.290f;
        BatteryType idle = new BatteryType();
        idle.SetValues(batteryPage(13, 0, cells).array());
        // With no discharge bit set, cell 12 reads 0.003 V higher and Mini follows the raised
        // value. With bit 12 set, the cell keeps the value it was sent with.
        assertEquals(3.293f, idle.BatteryInfo[12], 1e-6f);
        assertEquals(3.293f, idle.Mini, 1e-6f);
        BatteryType balancing = new BatteryType();
        balancing.SetValues(batteryPage(13, 1 << 12, cells).array());
        assertEquals(3.290f, balancing.BatteryInfo[12], 0f);
    }

    @Test
    public void monitorPageIsDecoded() {
        ByteBuffer page = ByteBuffer.allocate(40);
        // Four header bytes, seven floats up to 32, an int up to 36 and two shorts up to 40. The
        // second float decodes as CurrentOUT.
        page.put((byte) 0x01).put((byte) 40).put((byte) 0x81).put((byte) 0xF0);
        page.putFloat(52.8f).putFloat(7.5f).putFloat(0f).putFloat(-5.5f).putFloat(30f);
        page.putFloat(298.25f).putFloat(320.5f).putInt(0x00ABCDEF).putShort((short) 42).putShort((short) 280);
        MonitorType monitor = new MonitorType();
        assertTrue(monitor.SetValues(page.array()));
        assertEquals((byte) 0x81, monitor.Switch_Status);
        assertEquals(52.8f, monitor.Voltage, 0f);
        assertEquals(7.5f, monitor.CurrentOUT, 0f);
        assertEquals(-5.5f, monitor.T1, 0f);
        assertEquals(298.25f, monitor.Curent_Out_SUM, 0f);
        assertEquals(320.5f, monitor.Curent_In_SUM, 0f);
        assertEquals(0x00ABCDEF, monitor.Systemtimer);
        assertEquals(280, monitor.Battery_capacity);
        assertFalse(new MonitorType().SetValues(new byte[39]));
    }

    @Test
    public void bytesFrom0x80AreUnsigned() {
        byte[] word = {0, 0, 1, (byte) 0xFF};
        byte[] float17 = ByteBuffer.allocate(4).putFloat(1.7f).array();
        // 0xFF is read as 255, so the result is 1 × 256 + 255 = 511.
        assertEquals(511, new BatteryType().ByteToInt(word));
        assertEquals(511, new MonitorType().ByteToInt(word));
        assertEquals(1.7f, new BatteryType().ByteToFloat(float17), 0f);
        assertEquals(1.7f, new MonitorType().ByteToFloat(float17), 0f);
    }
}
