/*
 * Decodes one fixed-layout big-endian monitor frame into public fields. The four header bytes are
 * read straight from the array, and the buffer then reads seven floats, an int and two shorts. The
 * helper methods decode 4-byte values separately and are not used by SetValues.
 */
package com.smart.smartbms;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MonitorType
{
    public byte page;
    public byte  Length;
    public byte  Switch_Status;
    public byte  Event_Status;
    public float Voltage;
    public float CurrentOUT;
    public float CurrentIN;
    public float T1;
    public float T2;
    public float Curent_Out_SUM;
    public float Curent_In_SUM;
    public int Systemtimer;
    public short Out_cycle;
    public short Battery_capacity;

    /**
     * A full frame needs 40 bytes. A shorter array returns false, but fields read before the
     * failure keep their new values.
     */
    public boolean SetValues(byte[] Values)
    {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(Values);
            page=Values[0];
            Length=Values[1];
            Switch_Status=Values[2];
            Event_Status=Values[3];
            ((Buffer) buffer).position(4);
            Voltage=buffer.getFloat();
            CurrentOUT=buffer.getFloat();
            CurrentIN=buffer.getFloat();
            T1=buffer.getFloat();
            T2=buffer.getFloat();
            Curent_Out_SUM=buffer.getFloat();
            Curent_In_SUM=buffer.getFloat();
            Systemtimer=buffer.getInt();
            Out_cycle=buffer.getShort();
            Battery_capacity=buffer.getShort();
            return  true;
        }catch (Exception e)
        {
            return false;
        }
    }
/**
 * Unsigned byte addition, as in BatteryType; needs begin+4 <= p.length.
 */
private int abstractINT(byte []p,int begin)
{
  int inttemp = 0;
  for(int i = begin; i <(begin+4) ;i++ )
  { inttemp <<= 8; inttemp += p[i] & 0xff; }
  return inttemp;
}
/**
 * Decodes the first four bytes big-endian, so {0,0,1,0} yields 256; the array needs at least four
 * bytes.
 */
public int ByteToInt(byte Bytes[])
{
	   int inttemp = 0;
	   inttemp = Bytes[0] & 0xff;
	   inttemp = (inttemp << 8) + (Bytes[1] & 0xff);
	   inttemp = (inttemp << 8) + (Bytes[2] & 0xff); 
	   inttemp = (inttemp << 8) + (Bytes[3] & 0xff); 
	   return inttemp; 
	 }

/**
 * Builds the same big-endian int as ByteToInt and reinterprets its bits as a float.
 */
public Float ByteToFloat(byte Bytes[])
{
	   int inttemp = 0;
	   inttemp = Bytes[0] & 0xff;
	   inttemp = (inttemp << 8) + (Bytes[1] & 0xff);
	   inttemp = (inttemp << 8) + (Bytes[2] & 0xff); 
	   inttemp = (inttemp << 8) + (Bytes[3] & 0xff); 
	   return Float.intBitsToFloat(inttemp); 
	 }
}
