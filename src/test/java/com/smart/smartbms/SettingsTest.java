package com.smart.smartbms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Read, check and write the settings, and keep the password: jobs 8 to 10. */
public class SettingsTest extends OnStandIn {

    private void connectAndRead() {
        connect();
        tap(R.id.read);
        waitFor(() -> text(R.id.total_discharge).equals("44.0"));
    }

    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private byte[] latestWrite() {
        return shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bms.address))
                .getBluetoothGatts().get(0)).getLatestWrittenBytes();
    }

    @Test
    public void readShowsTheDevicesSettings() {
        connectAndRead();
        assertEquals("3.65", text(R.id.cell_voltage_overcharge));
        assertEquals("200", text(R.id.current_out_max));
        assertEquals("16", text(R.id.battery_count));
        assertEquals("100.0", text(R.id.battery_capacity));
    }

    @Test
    public void changedValueIsWritten() {
        connectAndRead();
        type(R.id.total_discharge, "45.5");
        type(R.id.battery_count, "15");
        tap(R.id.write);
        assertEquals(45.5f, bms.settings[5], 0f);
        assertEquals(15, bms.batteryCount);
        // The test never touched settings[8], so it goes back out as it was read, 3.65.
        assertEquals(3.65f, bms.settings[8], 0f);
        assertEquals(0, bms.refused);
    }

    @Test
    public void savedPasswordGoesIntoTheWriteAndSurvivesARestart() {
        connectAndRead();
        type(R.id.password, "2468");
        tap(R.id.save);
        type(R.id.total_discharge, "45.5");
        tap(R.id.write);
        assertEquals(1, bms.refused);
        assertEquals(44f, bms.settings[5], 0f);
        assertEquals(2468, launch().settingType.PassWord);
    }

    @Test
    public void badFieldsSendNothing() {
        connectAndRead();
        type(R.id.total_recharge, "");
        tap(R.id.write);
        assertEquals("请在每一项填入数字", ShadowToast.getTextOfLatestToast());
        type(R.id.total_recharge, "58");
        type(R.id.mos_temperature_protect, "90");
        tap(R.id.write);
        assertEquals("高温1保护设置范围40至80", ShadowToast.getTextOfLatestToast());
        // Four bytes is a poll request, not a settings frame, so no settings write went out after
        // either bad attempt.
        assertEquals(4, latestWrite().length);
        assertEquals(0, bms.refused);
    }

    @Test
    public void readBytesRefusesAWrongChecksumAndKeepsEveryField() {
        SettingType sent = new SettingType(null, 1234);
        sent.Total_Discharge = 44f;
        byte[] frame = asDeviceSends(sent.MakeBytes());
        // Flipping one bit of byte 30 breaks the checksum. ReadBytes returns 0x37 and copies no
        // field, so PassWord keeps 99 and Voltage_Equal keeps its starting 0.05.
        frame[30] ^= 1;
        SettingType read = new SettingType(null, 99);
        assertEquals(0x37, read.ReadBytes(frame));
        assertEquals(99, read.PassWord);
        assertEquals(0f, read.Total_Discharge, 0f);
        assertEquals(0.05f, read.Voltage_Equal, 0f);
    }

    @Test
    public void madeBytesReadBackAsTheSameFields() {
        // Edge values that must survive the round trip unchanged: a password with its top bit set,
        // a negative offset, and 0xFFFE in a short.
        SettingType sent = new SettingType(null, 0x80402010);
        sent.Offset_Voltage_OUT = -3;
        sent.Current_Out_Max = 1000;
        sent.Battery_Count = 24;
        sent.Discharge_cycle = (short) 0xFFFE;
        sent.Battery_Capacity = 280.5f;
        sent.Total_Discharge = 44f;
        sent.Discharge_Cell_Voltage = 2.95f;
        SettingType read = new SettingType(null, 0);
        // 0x42 marks a good frame, and the rebuilt bytes must equal the original ones.
        assertEquals(0x42, read.ReadBytes(asDeviceSends(sent.MakeBytes())));
        assertArrayEquals(sent.MakeBytes(), read.MakeBytes());
        assertEquals(0x80402010, read.PassWord);
    }

    /** The device answers with the checksum rotated left by 3 and stored high byte first. */
    private static byte[] asDeviceSends(byte[] made) {
        // MakeBytes leaves its checksum low byte first in the last two bytes, 104 and 105.
        int checksum = (made[104] & 0xff) | (made[105] & 0xff) << 8;
        // For example, 0x1234 becomes 0x91A0, and 0xE001 becomes 0x000F because its top three bits
        // wrap round to the bottom.
        int rotated = (checksum << 3 | checksum >> 13) & 0xffff;
        made[104] = (byte) (rotated >> 8);
        made[105] = (byte) rotated;
        return made;
    }
}
