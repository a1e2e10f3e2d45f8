package com.smart.smartbms.stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the BMS device, played on Robolectric's Bluetooth shadows; it is no part of the app.
 * It advertises with the name, address and RSSI set on it, serves the service set on it (a notify
 * characteristic ending in 1 and a write characteristic ending in 2), and answers each request
 * with a frame built from its public fields: monitor page (40 bytes), battery page (120 bytes),
 * settings page (106 bytes), once the app has turned notifications on through the notify
 * characteristic's configuration descriptor (0x2902, listed after a user description, 0x2901).
 * It takes one descriptor write at a time and refuses one sent before it answered. It checks the
 * PEC15 of requests and of settings writes with its own computation, and stores a settings write
 * only when its checksum and password match. All of it runs nested on the thread that calls the
 * app's Bluetooth methods, but for the MTU and descriptor answers.
 */
public class StandInBms {
    public static final UUID FFE0 = uuid("ffe0");
    public static final UUID FFF0 = uuid("fff0");

    public String name = "SmartBMS";
    public String address = "A4:C1:38:00:00:01";
    public int rssi = -60;
    public UUID service = FFE0;

    // Monitor page
    public byte switchStatus, eventStatus;
    public float voltage, currentOut, currentIn, t1, t2, outAhSum, inAhSum;
    public int timer;
    public short cycles, capacity;

    // Battery page
    public byte section = 16;
    public int balancing;
    public float outAh, inAh, equalVoltage;
    public final float[] cells = new float[24];

    // Settings page, as a 16-cell iron-phosphate pack leaves the factory: the head fields, then the
    // 21 floats from byte 20 in frame order (capacity, balance start, NC3, references, totals,
    // cells, temperatures, adjustments, equal, releases).
    public int password = 12345678;
    public byte offsetOut, offsetIn, currentInZero, currentOutZero;
    public byte batteryCount = 16, batteryType = 1;
    public short currentInMax = 100, currentOutMax = 200, nc2, dischargeCycle;
    public final float[] settings = {100f, 3.4f, 0f, 0f, 0f, 44f, 58f, 2.8f, 3.65f, 65f, 70f, 0f,
            0f, 0f, 0f, 0f, 0.03f, 54f, 3.55f, 48f, 3.0f};

    /** The command byte of every request whose PEC15 matched, in order. */
    public final List<Integer> requests = new ArrayList<>();
    /** Settings writes refused for a wrong checksum or password. */
    public int refused;
    /** Whether the app has written the enable value to the configuration descriptor. */
    public boolean notifying;

    private BluetoothGatt gatt;
    private Relay relay;
    private BluetoothGattCharacteristic notify;
    private BluetoothGattDescriptor config;
    private boolean describing;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Lets the app run, as a driver must while it waits: idles the main looper, then sleeps a
     * little for real, until done holds or the time is up. Returns whether done held.
     */
    public static boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowMainLooper().idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return done.getAsBoolean();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Turns Bluetooth on and advertises, so that the app's next scan finds this device. */
    public void putInRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
    }

    /** Drops the link cleanly: status 0, STATE_DISCONNECTED. */
    public void drop() {
        drop(BluetoothGatt.GATT_SUCCESS);
    }

    /** Drops the link with the given status, such as 8 for a supervision timeout. */
    public void drop(int status) {
        if (gatt != null) {
            relay.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            gatt = null;
        }
    }

    private void connect(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        relay = new Relay(shadow.getGattCallback());
        shadow.setGattCallback(relay);
        String prefix = service.toString().substring(4, 7);
        BluetoothGattService gattService = new BluetoothGattService(service,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(uuid(prefix + "1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2901"), BluetoothGattDescriptor.PERMISSION_READ));
        config = new BluetoothGattDescriptor(uuid("2902"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        notify.addDescriptor(config);
        notifying = false;
        describing = false;
        gattService.addCharacteristic(notify);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(uuid(prefix + "2"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(gattService);
        shadow.allowCharacteristicNotification(notify);
        // Only this link is told; the device's earlier links stay as they are.
        relay.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** A 4-byte write is a request; anything else is a chunk of a 106-byte settings write. */
    private void received(byte[] chunk) {
        if (pending.size() == 0 && chunk.length == 4) {
            answer(chunk);
            return;
        }
        pending.write(chunk, 0, chunk.length);
        if (pending.size() >= 106) {
            byte[] frame = pending.toByteArray();
            pending.reset();
            store(frame);
        }
    }

    private void answer(byte[] request) {
        if (pec15(request, 2) != littleEndian(request, 2)) {
            return;
        }
        requests.add((int) request[0]);
        switch (request[0]) {
            case 0x01:
                send(monitorPage());
                break;
            case 0x02:
                send(batteryPage());
                break;
            case 0x6a:
                send(settingsPage());
                break;
            default:
                break;
        }
    }

    private void store(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame);
        if (frame.length != 106 || pec15(frame, 104) != littleEndian(frame, 104)
                || in.getInt(2) != password) {
            refused++;
            return;
        }
        in.position(6);
        offsetOut = in.get();
        offsetIn = in.get();
        currentInMax = in.getShort();
        currentOutMax = in.getShort();
        currentInZero = in.get();
        currentOutZero = in.get();
        batteryCount = in.get();
        batteryType = in.get();
        nc2 = in.getShort();
        dischargeCycle = in.getShort();
        for (int i = 0; i < settings.length; i++) {
            settings[i] = in.getFloat();
        }
        send(settingsPage());
    }

    private byte[] monitorPage() {
        ByteBuffer out = ByteBuffer.allocate(40);
        out.put((byte) 0x01).put((byte) 40).put(switchStatus).put(eventStatus);
        out.putFloat(voltage).putFloat(currentOut).putFloat(currentIn).putFloat(t1).putFloat(t2);
        out.putFloat(outAhSum).putFloat(inAhSum).putInt(timer).putShort(cycles).putShort(capacity);
        return out.array();
    }

    private byte[] batteryPage() {
        ByteBuffer out = ByteBuffer.allocate(120);
        out.put((byte) 0x02).put((byte) 120).put(section).put(batteryType).put((byte) 0).put((byte) 0);
        out.putShort((short) 0).putInt(balancing);
        out.putFloat(outAh).putFloat(inAh).putFloat(equalVoltage);
        for (float cell : cells) {
            out.putFloat(cell);
        }
        return out.array();
    }

    /** The checksum over bytes 0..103, rotated left by 3, stored big-endian at 104. */
    private byte[] settingsPage() {
        ByteBuffer out = ByteBuffer.allocate(106);
        out.put((byte) 0x6a).put((byte) 0x5a).putInt(password).put(offsetOut).put(offsetIn);
        out.putShort(currentInMax).putShort(currentOutMax).put(currentInZero).put(currentOutZero);
        out.put(batteryCount).put(batteryType).putShort(nc2).putShort(dischargeCycle);
        for (float value : settings) {
            out.putFloat(value);
        }
        int checksum = pec15(out.array(), 104);
        out.putShort((short) (checksum << 3 | checksum >> 13));
        return out.array();
    }

    private void send(byte[] frame) {
        if (!notifying) {
            return;
        }
        notify.setValue(frame);
        relay.app.onCharacteristicChanged(gatt, notify);
    }

    private static int littleEndian(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
    }

    /** PEC15, bit by bit: polynomial 0x4599, start 16, the 15-bit result doubled. */
    private static int pec15(byte[] data, int length) {
        int remainder = 16;
        for (int i = 0; i < length; i++) {
            remainder ^= (data[i] & 0xff) << 7;
            for (int bit = 0; bit < 8; bit++) {
                remainder = (remainder & 0x4000) != 0 ? (remainder << 1) ^ 0x4599 : remainder << 1;
                remainder &= 0x7fff;
            }
        }
        return remainder << 1;
    }

    /** Passes every event on to the app's callback, seeing each written chunk on the way. */
    private class Relay extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        /**
         * The shadow answers requestMtu at once, inside the app's onConnectionStateChange; a device
         * answers later, so the answer waits for the main looper.
         */
        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            new Handler(Looper.getMainLooper()).post(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        /**
         * The shadow takes every descriptor write at once; a device answers later, and a write sent
         * before that answer is refused. Only the configuration descriptor is writable.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (describing) {
                return;
            }
            describing = true;
            if (d == config) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            int answer = d == config ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            new Handler(Looper.getMainLooper()).post(() -> {
                describing = false;
                app.onDescriptorWrite(g, d, answer);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            received(c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }
    }
}
