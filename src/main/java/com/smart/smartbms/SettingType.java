/*
 * Holds one battery-management settings record and converts it to and from a 106-byte frame, where
 * bytes 0 to 103 carry the fields in a fixed order and bytes 104 to 105 carry a checksum from
 * pec15_calc. MakeBytes serialises the current fields for sending. ReadBytes verifies a received
 * frame and overwrites the fields from it only when the checksum matches. check_errors validates
 * the fields against fixed ranges and reports the first failure through the Handler given to the
 * constructor. ReadBytes and MakeBytes walk the fields in the same order and widths, so a layout
 * change in one must be made in the other.
 */
package com.smart.smartbms;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

public class SettingType {

    public byte order;//命令
    public byte Length;//读取长度

    public int PassWord;//密码
    public byte Offset_Voltage_OUT;//过流放电补偿
    public byte Offset_Voltage_IN;//过流充电补偿
    public short Current_IN_Max;//充电电流
    public short Current_Out_Max;//放电电流
    public byte Current_IN_Zero;//充电置零电流
    public byte Current_OUT_Zero;//放电置零电流
    public float Balanced_Open_Voltage;//均衡启动电压
    public float Reference_OUT_Voltage;//放电电压参考
    public float Reference_IN_Voltage;//充电电压参考
    public float Total_Discharge;//总放电设置值
    public float Total_Recharge;//总充电设置值
    public float Discharge_Release_Voltage;//总放电解除值
    public float Overcharge_Release_Voltage;//总充电解除值
    public float Cell_voltage_discharge;//单体电压过放设置值
    public float Cell_voltage_overcharge;//单体电压过充设置值
    public float Discharge_Cell_Voltage;//单体电压过放电解除设置值
    public float Overcharge_Cell_voltage;//单体电压过充电解除设置值
    public float MOS_Temperature_Protect;//MOS温度保护
    public float Circuit_Temperature_Protect;//高温2保护
    public float Temperature_Adjustment;//温度补偿
    public float Battery1_Adjustment;//电池1电压补偿
    public float Battery2_Adjustment;//电池2电压补偿
    public float Battery3_Adjustment;//电池3电压补偿
    public float Battery4_Adjustment;//电池4电压补偿
    public float Voltage_Equal;//均衡开启压差
    public byte battery_Type;//电池类型01铁锂02三元
    public byte Battery_Count;//电池串数设置
    /**
     * Carried through frames untouched: read from and written to offsets 16 to 17, and never
     * validated.
     */
    public short NC2;
    public short Discharge_cycle;//放电循环次数
    public float Battery_Capacity;//电池容量
    /**
     * Occupies offsets 28 to 31 in the frame and is copied in and out without validation.
     */
    public float NC3;

    /**
     * Receives every validation message from sendToast, so it must be non-null before check_errors
     * reports a failure.
     */
    Handler MHandler;
    /**
     * Only order, Length, PassWord and Voltage_Equal get values here, and every other numeric
     * field starts at zero. check_errors on a fresh object therefore fails at its first test,
     * because Total_Discharge 0 is below 8. Voltage_Equal's 0.05 lies inside its 0.005 to 0.35
     * range.
     */
    public SettingType(Handler mHandler,int password){
        MHandler=mHandler;
        PassWord=password;
        order=(byte)0x6a;
        Length=(byte)0x5a;
        Voltage_Equal=0.05F;
    }


    /**
     * Expects at least 106 bytes, because pec15_calc reads indices 0 to 103 and getShort reads 104
     * and 105, so a shorter array throws. It returns 0x42 after copying the fields, or 0x37 with
     * every field left unchanged when the checksum differs.
     */
    public int ReadBytes(byte[] array){
        short received_checksum,check;
        int checksum = pec15_calc(104, array);
        // The 16-bit value is rotated left by 3, e.g. 0xA001 becomes 0x000D. The masks keep
        // bits 0..15 of the doubled checksum, so bit 16 is dropped.
        received_checksum = (short)(checksum << 3 & 0xfff8
                | checksum >> 13 & 0x0007);//16位校验和循环左移3位

        ByteBuffer buffer = ByteBuffer.wrap(array);
        buffer.position(104);
        // ByteBuffer defaults to big-endian, so byte 104 is the high byte: stored bytes 0x12 0x34
        // give 0x1234.
        check=buffer.getShort();//获取校验和
        if (check==received_checksum){
            // Position 1 skips byte 0, so order keeps its constructor value, while Length and
            // PassWord are replaced by the frame's values.
            buffer.position(1);
            Length=buffer.get();//命令长度

            PassWord=buffer.getInt();//密码

            Offset_Voltage_OUT=buffer.get();//放电电流补偿
            Offset_Voltage_IN=buffer.get();//充电电流补偿

            Current_IN_Max=buffer.getShort();//充电电流最大值
            Current_Out_Max=buffer.getShort();//放电电流最大值


            Current_IN_Zero=buffer.get();//充电电流置零
            Current_OUT_Zero=buffer.get();//放电电流置零

            // Battery_Count sits at offset 14 and battery_Type at 15, the reverse of their
            // declaration order.
            Battery_Count=buffer.get();//电池串数，电池类型，ID

            battery_Type=buffer.get();
            NC2=buffer.getShort();
            Discharge_cycle=buffer.getShort();


            // Floats start at offset 20, and the 21 four-byte values fill offsets 20 to 103,
            // ending exactly where the checksum begins.
            Battery_Capacity=buffer.getFloat();//标定容量
            Balanced_Open_Voltage=buffer.getFloat();
            NC3=buffer.getFloat();
            Reference_OUT_Voltage=buffer.getFloat();
            Reference_IN_Voltage=buffer.getFloat();
            Total_Discharge=buffer.getFloat();

            Total_Recharge=buffer.getFloat();
            Cell_voltage_discharge=buffer.getFloat();
            Cell_voltage_overcharge=buffer.getFloat();
            MOS_Temperature_Protect=buffer.getFloat();
            Circuit_Temperature_Protect=buffer.getFloat();
            Temperature_Adjustment=buffer.getFloat();
            Battery1_Adjustment=buffer.getFloat();
            Battery2_Adjustment=buffer.getFloat();
            Battery3_Adjustment=buffer.getFloat();
            Battery4_Adjustment=buffer.getFloat();
            Voltage_Equal=buffer.getFloat();

            // These four follow the per-cell adjustments rather than sitting beside their related
            // thresholds, matching the order MakeBytes writes.
            Overcharge_Release_Voltage=buffer.getFloat();
            Overcharge_Cell_voltage=buffer.getFloat();
            Discharge_Release_Voltage=buffer.getFloat();
            Discharge_Cell_Voltage=buffer.getFloat();

            return 0x42;//读取成功
        }

        return 0x37;//数据有误
    }

    /**
     * Tests run in a fixed order and stop at the first out-of-range field, so at most one message
     * is sent per call. Later fields go unchecked until earlier ones pass. Bounds are inclusive,
     * so a value equal to a limit passes.
     */
    public boolean check_errors(){
        if(Total_Discharge<8.0F||Total_Discharge>120.6F){
            sendToast("总电压过放设置范围8至120");
            return false;
        }
        if(Total_Recharge<9.0F||Total_Recharge>105.8F){
            sendToast("总电压过充设置范围9V至105V");
            return false;
        }
        if(Discharge_Release_Voltage<8.5F||Discharge_Release_Voltage>105.1){
            sendToast("总电压过放解除设置范围8.5至105");
            return false;
        }
        if(Overcharge_Release_Voltage<8.8F||Overcharge_Release_Voltage>100.1F){
            sendToast("总电压过充解除设置范围8.8至100");
            return false;
        }
        if(Cell_voltage_discharge<2.3F||Cell_voltage_discharge>4.2F){
            sendToast("单体电压过放不能低于2.3");
            return false;
        }
        if(Cell_voltage_overcharge<3.1F||Cell_voltage_overcharge>5.2F){
            sendToast("单体电压过充设置范围3.1至5.2");
            return false;
        }
        if(Discharge_Cell_Voltage<2.5F||Discharge_Cell_Voltage>3.8F){
            sendToast("单体电压过放解除电压设置范围2.5至3.8");
            return false;
        }
        if(Overcharge_Cell_voltage<3.0F||Overcharge_Cell_voltage>5.1F){
            sendToast("单体电压过充解除设置范围3.0至5.1");
            return false;
        }
        if(MOS_Temperature_Protect<40.0F||MOS_Temperature_Protect>80.0F){
            sendToast("高温1保护设置范围40至80");
            return false;
        }
        if(Circuit_Temperature_Protect<40.1F||Circuit_Temperature_Protect>80.1F){
            sendToast("高温2保护设置范围40至80");
            return false;
        }
        if(Voltage_Equal<0.005F||Voltage_Equal>0.35F){
            sendToast("均衡开启压差范围为0.005至0.35");
            return false;
        }
        if(Balanced_Open_Voltage<3.2F||Balanced_Open_Voltage>10.5F){
            sendToast("均衡开启电压不能低于3.2");
            return false;
        }
        // Only 1 through 9 are rejected; 0, anything from 10 up, and negative byte values all
        // pass.
        if(Offset_Voltage_IN<10&&Offset_Voltage_IN>0){
            sendToast("充电电流补偿设置不能低于5");
            return false;

        }
        if(Offset_Voltage_OUT<10&&Offset_Voltage_OUT>0){
            sendToast("放电电流补偿设置不能低于5");
            return false;
        }
        // Shorts are signed, so a frame value above 32767 arrives negative and fails the lower
        // bound.
        if(Current_Out_Max<10||Current_Out_Max>1000){
            sendToast("放电电流保护设置范围10至1000");
            return false;
        }
        if(Current_IN_Max<10||Current_IN_Max>600){
            sendToast("充电电流保护设置范围10至600");
            return false;
        }
        // Only values above 2 fail; 0 and negative bytes pass.
        if(battery_Type>2){
            sendToast("电池类型1磷酸铁锂，2三元锂");
            return false;
        }
        return true;
    }

    /**
     * Posts the text as a Message with what set to 7 and the string in obj, and the Handler's
     * owner decides how to show it. Message.obtain reuses pooled messages instead of allocating a
     * new one each time.
     */
    public void sendToast(String strnews){
        Message Toast_send = Message.obtain();
        Toast_send.what = 7;
        Toast_send.obj = strnews;
        MHandler.sendMessage(Toast_send);
    }

    /**
     * Builds the frame in a fresh zero-filled 106-byte buffer, writing multi-byte fields
     * big-endian, which is ByteBuffer's default.
     */
    public byte[] MakeBytes(){
        ByteBuffer buffer = ByteBuffer.allocate(106);
        // Unlike ReadBytes, this writes the order byte at offset 0.
        buffer.put(order);//命令类型
        buffer.put(Length);//命令长度

        buffer.putInt(PassWord);//密码

        buffer.put(Offset_Voltage_OUT);//放电电流补偿
        buffer.put(Offset_Voltage_IN);//充电电流补偿

        buffer.putShort(Current_IN_Max);//充电电流最大值
        buffer.putShort(Current_Out_Max);//放电电流最大值

        buffer.put(Current_IN_Zero);//充电电流置零
        buffer.put(Current_OUT_Zero);//放电电流置零

        buffer.put(Battery_Count);//电池串数，电池类型，ID
        buffer.put(battery_Type);
        buffer.putShort(NC2);
        buffer.putShort(Discharge_cycle);


        buffer.putFloat(Battery_Capacity);//标定容量
        buffer.putFloat(Balanced_Open_Voltage);
        buffer.putFloat(NC3);
        buffer.putFloat(Reference_OUT_Voltage);
        buffer.putFloat(Reference_IN_Voltage);
        buffer.putFloat(Total_Discharge);

        buffer.putFloat(Total_Recharge);
        buffer.putFloat(Cell_voltage_discharge);
        buffer.putFloat(Cell_voltage_overcharge);
        buffer.putFloat(MOS_Temperature_Protect);
        buffer.putFloat(Circuit_Temperature_Protect);
        buffer.putFloat(Temperature_Adjustment);
        buffer.putFloat(Battery1_Adjustment);
        buffer.putFloat(Battery2_Adjustment);
        buffer.putFloat(Battery3_Adjustment);
        buffer.putFloat(Battery4_Adjustment);
        buffer.putFloat(Voltage_Equal);

        buffer.putFloat(Overcharge_Release_Voltage);
        buffer.putFloat(Overcharge_Cell_voltage);
        buffer.putFloat(Discharge_Release_Voltage);
        buffer.putFloat(Discharge_Cell_Voltage);

        // array() returns the buffer's own backing storage, so the checksum bytes written below
        // land in the returned frame.
        byte[] data=buffer.array();

        // The checksum covers only the first 104 bytes, which by this point hold every field.
        int checksum=pec15_calc(104,data);
        // Only bits 0 to 15 are stored, low byte first, and bit 16 is dropped. For example, a
        // checksum of 0x1ABCE puts 0xCE at 104 and 0xAB at 105.
        data[104] = (byte)(checksum);//校验和转换为BYTE[]，低字节在前
        data[105] = (byte)(checksum >> 8);
        return data;
    }




    /**
     * Indexed in pec15_calc by a value masked to 0..255. The array is public and mutable, so
     * altering any entry changes every checksum produced and verified.
     */
    public int[] crc15Table =
            {
                    0x0000,0xc599,0xceab,0x0b32,0xd8cf,0x1d56,0x1664,
                    0xd3fd,0xf407,0x319e,0x3aac,0xff35,0x2cc8,
                    0xe951,0xe263,0x27fa,0xad97,0x680e,0x633c,
                    0xa6a5,0x7558,0xb0c1,0xbbf3,0x7e6a,0x5990,
                    0x9c09,0x973b,0x52a2,0x815f,
                    0x44c6,0x4ff4,0x8a6d,0x5b2e,0x9eb7,0x9585,
                    0x501c,0x83e1,0x4678,0x4d4a,0x88d3,0xaf29,
                    0x6ab0,0x6182,0xa41b,0x77e6,0xb27f,0xb94d,
                    0x7cd4,0xf6b9,0x3320,0x3812,0xfd8b,0x2e76,
                    0xebef,0xe0dd,0x2544,0x02be,0xc727,0xcc15,
                    0x098c,0xda71,0x1fe8,0x14da,0xd143,
                    0xf3c5,0x365c,0x3d6e,0xf8f7,0x2b0a,0xee93,
                    0xe5a1,0x2038,0x07c2,0xc25b,0xc969,0x0cf0,
                    0xdf0d,0x1a94,0x11a6,0xd43f,0x5e52,
                    0x9bcb,0x90f9,0x5560,0x869d,0x4304,0x4836,
                    0x8daf,0xaa55,0x6fcc,0x64fe,0xa167,0x729a,
                    0xb703,0xbc31,0x79a8,0xa8eb,0x6d72,0x6640,
                    0xa3d9,0x7024,0xb5bd,0xbe8f,0x7b16,0x5cec,
                    0x9975,0x9247,0x57de,0x8423,0x41ba,0x4a88,
                    0x8f11,0x057c,0xc0e5,0xcbd7,0x0e4e,0xddb3,
                    0x182a,0x1318,0xd681,0xf17b,0x34e2,0x3fd0,
                    0xfa49,0x29b4,0xec2d,0xe71f,0x2286,
                    0xa213,0x678a,0x6cb8,0xa921,0x7adc,0xbf45,0xb477,
                    0x71ee,0x5614,0x938d,0x98bf,0x5d26,0x8edb,
                    0x4b42,0x4070,0x85e9,0x0f84,0xca1d,0xc12f,
                    0x04b6,0xd74b,0x12d2,0x19e0,0xdc79,0xfb83,
                    0x3e1a,0x3528,0xf0b1,0x234c,0xe6d5,0xede7,
                    0x287e,0xf93d,0x3ca4,0x3796,0xf20f,0x21f2,
                    0xe46b,0xef59,0x2ac0,0x0d3a,0xc8a3,0xc391,
                    0x0608,0xd5f5,0x106c,0x1b5e,0xdec7,
                    0x54aa,0x9133,0x9a01,0x5f98,0x8c65,0x49fc,
                    0x42ce,0x8757,0xa0ad,0x6534,0x6e06,0xab9f,
                    0x7862,0xbdfb,0xb6c9,0x7350,0x51d6,0x944f,
                    0x9f7d,0x5ae4,0x8919,0x4c80,0x47b2,0x822b,
                    0xa5d1,0x6048,0x6b7a,0xaee3,0x7d1e,0xb887,
                    0xb3b5,0x762c,0xfc41,0x39d8,0x32ea,0xf773,
                    0x248e,0xe117,0xea25,0x2fbc,0x0846,0xcddf,
                    0xc6ed,0x0374,0xd089,0x1510,0x1e22,0xdbbb,
                    0x0af8,0xcf61,0xc453,0x01ca,0xd237,0x17ae,
                    0x1c9c,0xd905,0xfeff,0x3b66,0x3054,0xf5cd,
                    0x2630,0xe3a9,0xe89b,0x2d02,0xa76f,
                    0x62f6,0x69c4,0xac5d,0x7fa0,0xba39,0xb10b,0x7492,
                    0x5368,0x96f1,0x9dc3,0x585a,0x8ba7,0x4e3e,
                    0x450c,0x8095
            };

    // 查表计算PEC15校验，初值16，结果左移一位
    public int pec15_calc(int len, byte[] data)
    {
        // Runs a byte-at-a-time table checksum over data[0..len-1], and len must not exceed
        // data.length. remainder is never masked inside the loop, so high bits overflow out of the
        // int. Only bits 7 to 14 feed the next index and only bits 0 to 15 reach the result, so
        // the overflow does not affect either.
        int  remainder, addr;
        int i;
        remainder = 16;
        for( i = 0; i < len; i++ )
        {
            // Data bytes are signed and sign-extend before the XOR; the 0xff mask discards those
            // extra bits and keeps the index in 0..255.
            addr = ((remainder >>7) ^ data[i])&0xff;
            remainder = (remainder << 8)^ crc15Table[addr];
        }
        // The result is always even and can reach 17 bits, up to 0x1FFFE. With len 0 the loop is
        // skipped, and 16 doubled gives 32.
        return(remainder&0xffff)*2;
    }


    /**
     * Changes only the value MakeBytes will write; a later successful ReadBytes overwrites it.
     */
    public void setPassWord(int passWord){
        PassWord = passWord;
    }

}
