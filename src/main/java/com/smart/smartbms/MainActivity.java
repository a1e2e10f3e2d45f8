/*
 * Runs the whole app on one screen: a scan lists BLE devices, tapping one opens a GATT link, and
 * the pages the BMS sends back are shown. Every result reaches the UI as a message on handler,
 * which runs on the main looper and is given to both mBlueToothCallback and SettingType. A what-3
 * message means a new frame already sits in the static blueToothBytes, and showFrame picks the
 * decoder by the frame's byte count: 40, 120 or 106. Each idle tick asks for the monitor page or
 * the battery page in turn. The settings are read back from a 106-byte frame and written from the
 * field texts through SettingType, which also carries the saved password.
 */
package com.smart.smartbms;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * The one screen: finds a BMS over Bluetooth LE, connects to it, polls its monitor and battery
 * pages, shows what they carry, and reads and writes its settings.
 */
public class MainActivity extends Activity {
    /**
     * Bytes received from the BMS. mBlueToothCallback fills it from index 0, and a what-3 message
     * gives the byte count of the frame.
     */
    public static byte[] blueToothBytes = new byte[256];

    /**
     * Link to the BMS. It is the GATT callback passed to connectGatt, it is handed the gatt that
     * results, and each page request and settings write goes out through it.
     */
    private mBlueToothCallback blueToothCallback;
    /**
     * Package-private so tests can read PassWord. It is built in onCreate from the password config
     * holds, so a value saved by savePassword is back after a restart.
     */
    SettingType settingType;
    /**
     * Keeps the password between launches: GetvValues feeds SettingType at start, and SetValues
     * stores a new password.
     */
    private configRW config;
    private ToastNews toastNews;
    private AdapterArryItem deviceAdapter;
    private adaperbatterylist batteryAdapter;
    private adaterBalancedList balancedAdapter;
    /**
     * These decoders are reused for every frame, and SetValues overwrites their fields, so the
     * screen always shows the latest page.
     */
    private final MonitorType monitorType = new MonitorType();
    private final BatteryType batteryType = new BatteryType();
    /**
     * One instance lives as long as the activity because GetElectricity smooths over earlier
     * readings. A new instance per frame would keep restarting from its first-reading behaviour,
     * where the first 2.5 V reading still gives 100%.
     */
    private final ElectricityCalculation electricity = new ElectricityCalculation();
    private final crc15Table crc = new crc15Table();
    private BluetoothAdapter bluetoothAdapter;
    private drawView chart;
    /**
     * Which page the next idle tick asks for. It starts false, so the monitor page (0x01) goes
     * first.
     */
    private boolean batteryPageNext;

    private TextView status, voltage, currentIn, currentOut, t1, t2, inAhSum, outAhSum, cycles,
            capacity, timer, switchStatus, eventStatus;
    private TextView totalVoltage, maxVoltage, minVoltage, averageVoltage, equalVoltage, inAh, outAh,
            soc;
    private EditText totalDischarge, totalRecharge, dischargeReleaseVoltage,
            overchargeReleaseVoltage, cellVoltageDischarge, cellVoltageOvercharge,
            dischargeCellVoltage, overchargeCellVoltage, mosTemperatureProtect,
            circuitTemperatureProtect, voltageEqual, balancedOpenVoltage, offsetVoltageIn,
            offsetVoltageOut, currentInMax, currentOutMax, batteryKind, batteryCount,
            batteryCapacity, password;

    /** 3: a frame (obj = byte count), 5: a status text, 6: an idle tick, 7: a toast text. */
    private final Handler handler = new Handler(Looper.getMainLooper(), this::handleMessage);

    /**
     * Adds each newly seen device to the list once, keyed by its MAC address.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Linear search over the listed rows. A device that is already listed returns here, so
            // later advertisements from it change neither its name nor its signal.
            for (int i = 0; i < deviceAdapter.getCount(); i++) {
                if (deviceAdapter.getinfo(i).getMac().equals(device.getAddress())) {
                    return;
                }
            }
            BlueInfo info = new BlueInfo();
            info.setblueName(device.getName());
            info.setMac(device.getAddress());
            // Stored as the raw RSSI in dBm, as text; for example "-70".
            info.setsignal(String.valueOf(result.getRssi()));
            deviceAdapter.insertitem(info);
            deviceAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();

        toastNews = new ToastNews(this);
        config = new configRW(this);
        settingType = new SettingType(handler, config.GetvValues());
        // Gets the handler so it can post to the screen. Intervalevent is called once here, before
        // any device is linked.
        blueToothCallback = new mBlueToothCallback(handler);
        blueToothCallback.Intervalevent();

        deviceAdapter = new AdapterArryItem(this);
        ListView deviceList = findViewById(R.id.device_list);
        deviceList.setAdapter(deviceAdapter);
        // Tapping a row links to that device; the row position indexes the adapter directly.
        deviceList.setOnItemClickListener((parent, view, position, id) ->
                connect(deviceAdapter.getinfo(position)));

        batteryAdapter = new adaperbatterylist(this);
        RecyclerView batteryList = findViewById(R.id.battery_list);
        // Four columns, so the 24 cell rows and the 24 balance rows each show as six lines of
        // four.
        batteryList.setLayoutManager(new GridLayoutManager(this, 4));
        batteryList.setAdapter(batteryAdapter);
        balancedAdapter = new adaterBalancedList(this);
        RecyclerView balancedList = findViewById(R.id.balanced_list);
        balancedList.setLayoutManager(new GridLayoutManager(this, 4));
        balancedList.setAdapter(balancedAdapter);

        chart = findViewById(R.id.chart);
        status = findViewById(R.id.status);
        voltage = findViewById(R.id.voltage);
        currentIn = findViewById(R.id.current_in);
        currentOut = findViewById(R.id.current_out);
        t1 = findViewById(R.id.t1);
        t2 = findViewById(R.id.t2);
        inAhSum = findViewById(R.id.in_ah_sum);
        outAhSum = findViewById(R.id.out_ah_sum);
        cycles = findViewById(R.id.cycles);
        capacity = findViewById(R.id.capacity);
        timer = findViewById(R.id.timer);
        switchStatus = findViewById(R.id.switch_status);
        eventStatus = findViewById(R.id.event_status);
        totalVoltage = findViewById(R.id.total_voltage);
        maxVoltage = findViewById(R.id.max_voltage);
        minVoltage = findViewById(R.id.min_voltage);
        averageVoltage = findViewById(R.id.average_voltage);
        equalVoltage = findViewById(R.id.equal_voltage);
        inAh = findViewById(R.id.in_ah);
        outAh = findViewById(R.id.out_ah);
        soc = findViewById(R.id.soc);

        totalDischarge = findViewById(R.id.total_discharge);
        totalRecharge = findViewById(R.id.total_recharge);
        dischargeReleaseVoltage = findViewById(R.id.discharge_release_voltage);
        overchargeReleaseVoltage = findViewById(R.id.overcharge_release_voltage);
        cellVoltageDischarge = findViewById(R.id.cell_voltage_discharge);
        cellVoltageOvercharge = findViewById(R.id.cell_voltage_overcharge);
        dischargeCellVoltage = findViewById(R.id.discharge_cell_voltage);
        overchargeCellVoltage = findViewById(R.id.overcharge_cell_voltage);
        mosTemperatureProtect = findViewById(R.id.mos_temperature_protect);
        circuitTemperatureProtect = findViewById(R.id.circuit_temperature_protect);
        voltageEqual = findViewById(R.id.voltage_equal);
        balancedOpenVoltage = findViewById(R.id.balanced_open_voltage);
        offsetVoltageIn = findViewById(R.id.offset_voltage_in);
        offsetVoltageOut = findViewById(R.id.offset_voltage_out);
        currentInMax = findViewById(R.id.current_in_max);
        currentOutMax = findViewById(R.id.current_out_max);
        batteryKind = findViewById(R.id.battery_type);
        batteryCount = findViewById(R.id.battery_count);
        batteryCapacity = findViewById(R.id.battery_capacity);
        password = findViewById(R.id.password);

        findViewById(R.id.scan).setOnClickListener(v -> scan());
        // Asks for the settings with the command and length that SettingType holds. The 106-byte
        // answer comes back as a what-3 message and goes to showSettings.
        findViewById(R.id.read).setOnClickListener(v ->
                sendRequest(settingType.order, settingType.Length));
        findViewById(R.id.write).setOnClickListener(v -> writeSettings());
        findViewById(R.id.save).setOnClickListener(v -> savePassword());
    }

    /**
     * Handler.Callback for every message on the main looper. It runs on the UI thread, so it may
     * touch views directly.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
                showFrame((Integer) msg.obj);
                break;
            case 5:
                status.setText((String) msg.obj);
                break;
            case 6:
                // Monitor and battery pages are asked for in turn, one per idle tick.
                if (batteryPageNext) {
                    // A length of 120 matches the battery frame size that showFrame expects; the
                    // 40 below matches the monitor frame.
                    sendRequest((byte) 0x02, (byte) 120);
                } else {
                    sendRequest((byte) 0x01, (byte) 40);
                }
                // Flipped after every send, whether or not an answer came, so the ticks go 0x01,
                // 0x02, 0x01 and so on.
                batteryPageNext = !batteryPageNext;
                break;
            case 7:
                toastNews.ShoeNews((String) msg.obj);
                break;
            default:
                // Unknown codes return false so that the Handler's own handleMessage gets a turn.
                return false;
        }
        return true;
    }

    /**
     * Empties the list first, so each scan shows only the devices seen since the tap.
     */
    private void scan() {
        deviceAdapter.clearitem(null);
        deviceAdapter.notifyDataSetChanged();
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        // Stopping first lets a second tap restart the scan with the same callback; Android
        // refuses startScan for a callback whose scan is still running.
        scanner.stopScan(scanCallback);
        scanner.startScan(scanCallback);
    }

    /**
     * Opens a GATT link by MAC address. The outcome arrives through blueToothCallback's callbacks,
     * not as a return value here.
     */
    private void connect(BlueInfo info) {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(info.getMac());
        // With autoConnect false, Android asks for a direct connection now. The returned gatt goes
        // to the same callback that receives the link's events.
        blueToothCallback.setGatt(device.connectGatt(this, false, blueToothCallback));
    }

    /** A request is the command, the length, then their PEC15, low byte first. */
    private void sendRequest(byte command, byte length) {
        // Four bytes: the command, the expected page length, and two checksum bytes that are
        // filled in below.
        byte[] request = {command, length, 0, 0};
        int checksum = crc.pec15_calc(2, request);
        // Example: a checksum of 0x1234 goes out as 0x34, then 0x12.
        request[2] = (byte) checksum;
        request[3] = (byte) (checksum >> 8);
        // This short request goes out through the 20 variant, while settings writes use
        // BlueSendDataByte.
        blueToothCallback.BlueSendDataByte20(request);
    }

    /** The frame is told by its byte count; any other count is ignored. */
    private void showFrame(int count) {
        // Copies the frame out of the shared buffer, so decoding works on a fixed snapshot of
        // count bytes.
        byte[] frame = Arrays.copyOf(blueToothBytes, count);
        switch (count) {
            case 40:
                showMonitor(frame);
                break;
            case 120:
                showBattery(frame);
                break;
            case 106:
                showSettings(frame);
                break;
            default:
                break;
        }
    }

    /**
     * Decodes a 40-byte monitor page into monitorType and writes each value after its label.
     * Floats get three decimals, so 52.8 shows as 52.800.
     */
    private void showMonitor(byte[] frame) {
        monitorType.SetValues(frame);
        voltage.setText("总电压：" + decimal(monitorType.Voltage) + "V");
        currentIn.setText("充电电流：" + decimal(monitorType.CurrentIN) + "A");
        currentOut.setText("放电电流：" + decimal(monitorType.CurrentOUT) + "A");
        t1.setText("温度1：" + decimal(monitorType.T1) + "℃");
        t2.setText("温度2：" + decimal(monitorType.T2) + "℃");
        inAhSum.setText("累计充电：" + decimal(monitorType.Curent_In_SUM) + "AH");
        outAhSum.setText("累计放电：" + decimal(monitorType.Curent_Out_SUM) + "AH");
        cycles.setText("循环次数：" + monitorType.Out_cycle);
        capacity.setText("电池容量：" + monitorType.Battery_capacity + "AH");
        timer.setText("运行时间：" + monitorType.Systemtimer);
        // Masking turns the signed byte into a value from 0 to 255, so a switch byte of 0x81
        // prints as 0x81.
        switchStatus.setText(String.format("开关状态：0x%02X", monitorType.Switch_Status & 0xff));
        eventStatus.setText(String.format("事件状态：0x%02X", monitorType.Event_Status & 0xff));
        // Feeds one charge and discharge pair to the chart for each monitor page.
        chart.drawCurrent(monitorType.CurrentIN, monitorType.CurrentOUT);
    }

    /**
     * Decodes a 120-byte battery page. Totals and amp-hours go to the labels, each of the 24 cells
     * to its grid row, and the average cell voltage to the state of charge.
     */
    private void showBattery(byte[] frame) {
        batteryType.SetValues(frame);
        totalVoltage.setText("总电压：" + decimal(batteryType.Total_Voltage) + "V");
        maxVoltage.setText("最高电压：" + decimal(batteryType.Max) + "V");
        minVoltage.setText("最低电压：" + decimal(batteryType.Mini) + "V");
        averageVoltage.setText("平均电压：" + decimal(batteryType.average) + "V");
        equalVoltage.setText("均衡电压：" + decimal(batteryType.Equal_Voltage) + "V");
        inAh.setText("充电容量：" + decimal(batteryType.IN_AH) + "AH");
        outAh.setText("放电容量：" + decimal(batteryType.OUT_AH) + "AH");
        // Fills all 24 rows whatever Section says, so BatteryInfo must hold at least 24 entries
        // and both adapters at least 24 rows.
        for (int i = 0; i < 24; i++) {
            batteryAdapter.getinfo(i).setblueName(decimal(batteryType.BatteryInfo[i]) + "V");
            // Row i reads bit i of Dischargestate and is numbered from 1. With Dischargestate
            // 0x08, row 4 shows 开启 and rows 1 to 3 show 关闭.
            balancedAdapter.setitem(i, (i + 1) + ((batteryType.Dischargestate >> i & 1) == 1 ? "开启" : "关闭"));
        }
        batteryAdapter.notifyDataSetChanged();
        balancedAdapter.notifyDataSetChanged();
        // A whole percent worked out from the average cell voltage, with the smoothing done inside
        // electricity.
        soc.setText("电量：" + electricity.GetElectricity(batteryType.average) + "%");
    }

    /**
     * Fills the settings fields from a 106-byte frame, or shows a toast and leaves the fields as
     * they were.
     */
    private void showSettings(byte[] frame) {
        // ReadBytes returns 0x37 when the frame's checksum does not match, and settingType then
        // keeps its earlier values.
        if (settingType.ReadBytes(frame) == 0x37) {
            toastNews.ShoeNews("数据有误");
            return;
        }
        totalDischarge.setText(String.valueOf(settingType.Total_Discharge));
        totalRecharge.setText(String.valueOf(settingType.Total_Recharge));
        dischargeReleaseVoltage.setText(String.valueOf(settingType.Discharge_Release_Voltage));
        overchargeReleaseVoltage.setText(String.valueOf(settingType.Overcharge_Release_Voltage));
        cellVoltageDischarge.setText(String.valueOf(settingType.Cell_voltage_discharge));
        cellVoltageOvercharge.setText(String.valueOf(settingType.Cell_voltage_overcharge));
        dischargeCellVoltage.setText(String.valueOf(settingType.Discharge_Cell_Voltage));
        overchargeCellVoltage.setText(String.valueOf(settingType.Overcharge_Cell_voltage));
        mosTemperatureProtect.setText(String.valueOf(settingType.MOS_Temperature_Protect));
        circuitTemperatureProtect.setText(String.valueOf(settingType.Circuit_Temperature_Protect));
        voltageEqual.setText(String.valueOf(settingType.Voltage_Equal));
        balancedOpenVoltage.setText(String.valueOf(settingType.Balanced_Open_Voltage));
        offsetVoltageIn.setText(String.valueOf(settingType.Offset_Voltage_IN));
        offsetVoltageOut.setText(String.valueOf(settingType.Offset_Voltage_OUT));
        currentInMax.setText(String.valueOf(settingType.Current_IN_Max));
        currentOutMax.setText(String.valueOf(settingType.Current_Out_Max));
        batteryKind.setText(String.valueOf(settingType.battery_Type));
        batteryCount.setText(String.valueOf(settingType.Battery_Count));
        batteryCapacity.setText(String.valueOf(settingType.Battery_Capacity));
    }

    /** Sends the settings only when every field is a number and check_errors passes. */
    private void writeSettings() {
        // All 19 fields are parsed before anything is sent. One empty or non-numeric field stops
        // here with a toast, and nothing is sent.
        try {
            settingType.Total_Discharge = Float.parseFloat(text(totalDischarge));
            settingType.Total_Recharge = Float.parseFloat(text(totalRecharge));
            settingType.Discharge_Release_Voltage = Float.parseFloat(text(dischargeReleaseVoltage));
            settingType.Overcharge_Release_Voltage = Float.parseFloat(text(overchargeReleaseVoltage));
            settingType.Cell_voltage_discharge = Float.parseFloat(text(cellVoltageDischarge));
            settingType.Cell_voltage_overcharge = Float.parseFloat(text(cellVoltageOvercharge));
            settingType.Discharge_Cell_Voltage = Float.parseFloat(text(dischargeCellVoltage));
            settingType.Overcharge_Cell_voltage = Float.parseFloat(text(overchargeCellVoltage));
            settingType.MOS_Temperature_Protect = Float.parseFloat(text(mosTemperatureProtect));
            settingType.Circuit_Temperature_Protect = Float.parseFloat(text(circuitTemperatureProtect));
            settingType.Voltage_Equal = Float.parseFloat(text(voltageEqual));
            settingType.Balanced_Open_Voltage = Float.parseFloat(text(balancedOpenVoltage));
            // The Byte and Short parses also fail for out-of-range or fractional text, such as 200
            // or 4.5 in a byte field, and take the same toast path.
            settingType.Offset_Voltage_IN = Byte.parseByte(text(offsetVoltageIn));
            settingType.Offset_Voltage_OUT = Byte.parseByte(text(offsetVoltageOut));
            settingType.Current_IN_Max = Short.parseShort(text(currentInMax));
            settingType.Current_Out_Max = Short.parseShort(text(currentOutMax));
            settingType.battery_Type = Byte.parseByte(text(batteryKind));
            settingType.Battery_Count = Byte.parseByte(text(batteryCount));
            settingType.Battery_Capacity = Float.parseFloat(text(batteryCapacity));
        } catch (NumberFormatException e) {
            toastNews.ShoeNews("请在每一项填入数字");
            return;
        }
        // check_errors decides whether to send. When it returns false nothing leaves, and the last
        // request sent stays the latest write.
        if (settingType.check_errors()) {
            // Sends the full frame that MakeBytes builds, with the password from savePassword
            // inside it.
            blueToothCallback.BlueSendDataByte(settingType.MakeBytes());
        }
    }

    /**
     * Accepts a whole number only. The new password is saved to config for later launches and put
     * into settingType for the next write.
     */
    private void savePassword() {
        int code;
        try {
            code = Integer.parseInt(text(password));
        } catch (NumberFormatException e) {
            toastNews.ShoeNews("密码须为数字");
            return;
        }
        config.SetValues(code);
        settingType.setPassWord(code);
    }

    /**
     * Three decimals in the default locale, so 3.3 becomes 3.300.
     */
    private static String decimal(float value) {
        return String.format("%.3f", value);
    }

    /**
     * The field's text with blanks trimmed. An empty field gives "", which every parse in
     * writeSettings and savePassword rejects.
     */
    private static String text(EditText field) {
        return field.getText().toString().trim();
    }
}
