/*
 * Handles BLE GATT events for a battery-management link. On connect it requests a 256-byte MTU and
 * discovers services once the MTU reply arrives. It then finds one of two supported services,
 * enables notifications on its read characteristic and stores the GATT handle. Notification bytes
 * are appended to MainActivity.blueToothBytes, and a polling thread started by Intervalevent tells
 * the Handler once the data has gone quiet (what 3, with the byte count), or sends what 6 while it
 * stays quiet. Outgoing data is split into 20-byte writes, each sent from the previous write's
 * success callback, and connection progress reaches the Handler as what 5 with a status text.
 */
package com.smart.smartbms;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class mBlueToothCallback extends BluetoothGattCallback {
    private  UUID SupportUUID1=UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");//SUPPORT 1 SERVICE
    private  UUID SupportUUID2=UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");//SUPPORT 2 SERVICE
    private  UUID ConfigUUID=UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");//CLIENT CONFIGURATION DESCRIPTOR
    private UUID CMC_UUID_service, write_UUID_service,write_UUID_chara,indicate_UUID_chara,read_UUID_service,read_UUID_chara,notify_UUID_chara,notify_UUID_service;
    private Context mcontext;
    private Handler Mhandler;
    private BluetoothGatt NewBluetoothGatt;
    private BluetoothGattService mgattService;
    private BluetoothGattCharacteristic writeCharacteristic,ReadCharacteristic;
    /**
     * SendDataBuff holds the outgoing data and SendDatalength counts the bytes not yet written, so
     * the next chunk starts at SendDataBuff.length - SendDatalength.
     */
    private byte[] ReceivedBytes =new byte[256],SendDataBuff;
    /**
     * Data_interval counts 50 ms poll ticks since the last received bytes or the last what 6
     * message.
     */
    private int mInterval, Data_interval, Clock2, SendDatalength;
    private boolean ctrlInterval,Received_data=false;
    /**
     * The send methods act only while this equals 123456789, which onServicesDiscovered sets once
     * both characteristics are found.
     */
    public int BlueTooth_Connect_Status;
    BluetoothGattDescriptor Bluereceive;
    private Boolean Check_connection=false;
    /**
     * Write index into MainActivity.blueToothBytes for the frame being collected; the poll thread
     * resets it to 0 after reporting a frame.
     */
    private int  dataPosition=0;


    public mBlueToothCallback(Handler handler) {
        Mhandler = handler;
    }

    //在收到数据通过这里处理，通过自定义Handler传递数据给主界面
    public synchronized void ReceivedBluetoothData(byte[] readbyte) {
        // Bytes are appended at dataPosition. Bytes past the end of the buffer are dropped until
        // the poll thread resets dataPosition, which it does holding the same lock. Zeroing
        // Data_interval marks the link as active.
        Data_interval = 0;
        Received_data=true;
        for (int n = 0; n < readbyte.length; n++) {
            if (dataPosition < 0 || dataPosition >= MainActivity.blueToothBytes.length) {
                break;
            }
            MainActivity.blueToothBytes[dataPosition]=readbyte[n];
            dataPosition = dataPosition + 1;
        }

    }

    /**
     * Starts a background thread that ticks every 50 ms while ctrlInterval is true; each call
     * starts another such thread sharing the same counters.
     */
    public void Intervalevent(){

        mInterval = 1;
        Data_interval = 0;
        Clock2 = 0;
        ctrlInterval = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (ctrlInterval) {
                   if(Data_interval<20){
                       synchronized (mBlueToothCallback.this) {
                           // A frame is reported on the third tick without new bytes: a receive
                           // sets Data_interval to 0, two ticks raise it to 2, and the next tick
                           // sees 2 > 1. The check and reset hold the object lock, so
                           // ReceivedBluetoothData cannot append between reporting the length and
                           // clearing it.
                           if(Received_data==true&&Data_interval>1){
                               Message Back_success = Message.obtain();
                               Back_success.what = 3;
                               Back_success.obj = dataPosition;
                               Mhandler.sendMessage(Back_success);
                               Received_data=false;
                               dataPosition=0;
                           }
                       }
                       Data_interval=Data_interval+1;
                   }else {
                       // After 20 quiet ticks, about one second, the counter restarts and what 6
                       // is sent, so the Handler gets it roughly once per second while nothing
                       // arrives.
                       Data_interval=0;
                       Clock2=Clock2+1;
                       Mhandler.sendEmptyMessage(6);
                   }
                    SystemClock.sleep(50);
                }
            }
        }).start();
    }

    /**
     * Restarts the quiet-time count, which delays both the frame report and the next what 6
     * message.
     */
    public void Clear_Data_interval(){
        Data_interval=0;
    }

    /**
     * 连接状态改变回调
     *
     * @param gatt
     * @param status   BluetoothGatt.GATT_SUCCESS为成功
     * @param newState 连接状态
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Events with a non-success status are ignored, except disconnects: a link lost with an
        // error status, such as a supervision timeout, is shown as disconnected too.
        if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                // Discovery starts from onMtuChanged, whether or not the larger MTU was granted.
                gatt.requestMtu(256);//设置MTU后再发现服务
                Message Back_success = Message.obtain();
                Back_success.what = 5;
                Back_success.obj = "正在连接蓝牙......";
                Mhandler.sendMessage(Back_success);
                // Connected but not yet able to send: the send methods require 123456789, which is
                // set only after discovery.
                BlueTooth_Connect_Status =123;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Message Back_success = Message.obtain();
                Check_connection=false;
                Back_success.what = 5;
                Back_success.obj = "连接已断开......";
                Mhandler.sendMessage(Back_success);
                BlueTooth_Connect_Status =234;
            }
        }
    }

    /**
     * 发现了蓝牙的GATT服务，才能真正通讯
     *
     * @param gatt
     * @param status BluetoothGatt.GATT_SUCCESS为成功
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            //检查连接设备UUID是否在列表中
            GetServiceAndChara(gatt);
            //拿到服务之后根据UUID查询到需要的服务
            mgattService = gatt.getService(read_UUID_service);
            // The service looked up is whatever GetServiceAndChara last chose; if neither
            // supported service is present, read_UUID_service keeps its earlier value, which is
            // null before any match.
            if (mgattService == null) {
                BlueTooth_Connect_Status = 567;
                Message Back_success = Message.obtain();
                Back_success.what = 5;
                Check_connection=false;

                Back_success.obj = "获取授权失败";
                Mhandler.sendMessage(Back_success);
            } else {
                //拿到服务之后根据UUID查询到需要的特征
                writeCharacteristic = mgattService.getCharacteristic(write_UUID_chara);
                ReadCharacteristic = mgattService.getCharacteristic(read_UUID_chara);
                // Both characteristics must exist; otherwise no status message is sent and sending
                // stays disabled.
                if (ReadCharacteristic != null && writeCharacteristic != null) {

                    boolean  isEnableNotification = gatt.setCharacteristicNotification(ReadCharacteristic, true);
                    if(isEnableNotification){
                        List<BluetoothGattDescriptor> descriptorList = ReadCharacteristic.getDescriptors();
                        if(descriptorList != null && descriptorList.size() > 0)
                        {
                            // Writes the enable value to the client configuration descriptor
                            // (0x2902) alone, so that one descriptor write is outstanding.
                            for(BluetoothGattDescriptor descriptor : descriptorList){
                                if (!descriptor.getUuid().equals(ConfigUUID)) {
                                    continue;
                                }
                                descriptor.setValue( BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE );
                                gatt.writeDescriptor( descriptor );
                            }
                        }
                    }
                    // The ready status and success message follow even when enabling notifications
                    // returned false or no 0x2902 descriptor was found.
                    Check_connection=true;
                    Message Back_success = Message.obtain();
                    Back_success.what = 5;
                    BlueTooth_Connect_Status = 123456789;
                    Back_success.obj = "连接成功.....";

                    Mhandler.sendMessage(Back_success);
                    // The send methods write through this handle, so they depend on discovery
                    // having finished.
                    NewBluetoothGatt = gatt;
                }
            }
        }
    }

    /**
     * 写入完成回调，成功时继续发送剩余数据
     *
     * @param characteristic
     * @param status         0为成功
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Only success sends the next chunk, so one write is outstanding at a time. Any other
        // status leaves the rest of the buffer unsent.
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                StartSend();
                break;
            case BluetoothGatt.GATT_FAILURE:
                Log.e("onCharacteristicWrite中", "写入失败");
                break;
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                Log.e("onCharacteristicWrite中", "没权限");
                break;
            default:
                break;
        }
    }


    //读通道改变回调，这里才可以对接受的数据进行处理
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Notifications are the only input path; each one is appended to the frame being
        // collected.
        ReceivedBluetoothData(characteristic.getValue());
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    /**
     * 特征量读取的回调
     *
     * @param gatt
     * @param characteristic 特征量本身（我们在通过readCharacteristic时传入的）
     * @param status         状态
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            characteristic.getValue();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        // A refused MTU leaves the default one; services are discovered either way.
        gatt.discoverServices();
    }

    /**
     * 检查连接的设备是不是在自己的UUID列表当中
     */
    private void GetServiceAndChara(BluetoothGatt gatt) {
        // Scans every service; if both supported services are present, the later one in the list
        // sets the UUIDs. The ffe0 service reads on ffe1 and writes on ffe2, and the fff0 service
        // uses fff1 and fff2.
        List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
        for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
            CMC_UUID_service = bluetoothGattService.getUuid();//服务的UUID code
            if (CMC_UUID_service.equals(SupportUUID1)) {
                read_UUID_service = SupportUUID1;
                write_UUID_chara = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
                read_UUID_chara = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

            } else if (CMC_UUID_service.equals(SupportUUID2)) {
                read_UUID_service = SupportUUID2;
                write_UUID_chara = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
                read_UUID_chara = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
            }
        }
    }


    /**
     * Writes bdata as one write with no chunking. Clearing SendDatalength makes the following
     * write callback's StartSend send nothing, so any chunked send in progress is abandoned.
     */
    public synchronized void BlueSendDataByte20(byte[] bdata) {
        if ((BlueTooth_Connect_Status==123456789)){
            Log.e("接收到数据", String.valueOf(bdata));
            SendDatalength=0;
            writeCharacteristic.setValue(bdata);
            NewBluetoothGatt.writeCharacteristic(writeCharacteristic);
        }
    }

    /**
     * Same single-write behaviour as BlueSendDataByte20.
     */
    public synchronized void BlueSendDataByteN20(byte[] bdata) {
        if ((BlueTooth_Connect_Status==123456789)){
            Log.e("接收到数据", String.valueOf(bdata));
            SendDatalength=0;
            writeCharacteristic.setValue(bdata);
            NewBluetoothGatt.writeCharacteristic(writeCharacteristic);
        }
    }

    /**
     * A call during a chunked send replaces the buffer, and the unsent rest of the earlier data is
     * dropped. The send methods share one lock with the write callback's StartSend, so the buffer
     * and the remaining count always change together.
     */
    public synchronized void BlueSendDataByte(byte[] bdata) {
        if ((BlueTooth_Connect_Status==123456789)){
            SendDataBuff = bdata;
            SendDatalength = bdata.length;

            StartSend();
        }
    }

    //每次最多发送20字节，剩余部分在写入回调中继续发送
    public synchronized void StartSend() {
        byte[] tempbytes;
        if (SendDatalength > 0) {
            // Takes 20 bytes while more than 20 remain, otherwise the rest: 45 bytes go out as
            // 0–19, 20–39 and 40–44, and exactly 40 bytes as 0–19 and 20–39, leaving
            // SendDatalength at 0.
            if (SendDataBuff.length - SendDatalength + 20 < SendDataBuff.length) {
                tempbytes = Arrays.copyOfRange(SendDataBuff, SendDataBuff.length - SendDatalength, SendDataBuff.length - SendDatalength + 20);
                SendDatalength = SendDatalength - 20;
            } else {
                tempbytes = Arrays.copyOfRange(SendDataBuff, SendDataBuff.length - SendDatalength, SendDataBuff.length);
                SendDatalength = 0;
            }
            // The next chunk is started from onCharacteristicWrite, so this write is the only
            // outstanding one until it completes.
            writeCharacteristic.setValue(tempbytes);
            NewBluetoothGatt.writeCharacteristic(writeCharacteristic);
        }
    }

    /**
     * Stores the handle used for writes; sending still stays off until onServicesDiscovered sets
     * the ready status.
     */
    public void setGatt(BluetoothGatt NBgatt) {

        NewBluetoothGatt = NBgatt;

    }

    /**
     * 使能蓝牙设备通知使能
     *
     * @param enable
     * @param gatt
     * @param characteristic
     */
    private void enableNotification(boolean enable, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) return;
        BluetoothGattDescriptor characteristicDescriptor = characteristic.getDescriptor(read_UUID_service);
        if (characteristicDescriptor != null) {
            byte[] value;
            if (enable) {
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            } else {
                value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            }
            characteristicDescriptor.setValue(value);
            gatt.writeDescriptor(characteristicDescriptor);
        }
        gatt.setCharacteristicNotification(characteristic, enable);
    }

}
