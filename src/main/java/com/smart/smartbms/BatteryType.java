/*
 * Decodes one binary frame of battery data into public fields, then derives the highest, lowest,
 * total and average cell voltage. SetValues reads the frame in a fixed order using ByteBuffer's
 * default big-endian order: six bytes, a short, an int, three floats and 24 cell floats. It then
 * calls Calculation_Voltage, which takes the cell count from Section. The byte helpers decode
 * 4-byte big-endian values on their own and are not used by SetValues.
 */
package com.smart.smartbms;

import java.nio.ByteBuffer;

public class BatteryType
{
    public byte page;
    public byte Length;
    public byte  Section;
    public byte Battery_count;
    public byte battery_Type;
    public byte verify;
    public byte nc;
    public float Total_Voltage;
    public float Equal_Voltage;
    public float IN_AH;
    public float OUT_AH;
    public float average;
    public float Max;
    public float Mini;
    public float[] BatteryInfo=new float[24];
    public int Dischargestate;
    public short nc2;
    public void Calculation_Voltage()
    {
    	// Max starts at 0 and Mini at a large value, so the first cell scanned replaces both.
    	Max=0;
    	Mini=200.100001F;
    	Total_Voltage=0;
    	// Only the first Section cells count. Section is a signed byte, so a value above 127 is
    	// negative and the loop does not run.
    	for(int i=0; i < Section; i++)
		{
		   if(BatteryInfo[i]>Max)
		   { Max=BatteryInfo[i];}
		   if(BatteryInfo[i]<Mini)
		   { Mini=BatteryInfo[i];}
		   Total_Voltage=Total_Voltage+BatteryInfo[i];
		}
        // When cell 12 is the lowest by only a few millivolts and nothing is discharging, nudge it up and recompute
        if(BatteryInfo[12]==Mini)
        {
            // The nudge needs a spread strictly between 5 and 15 mV and the low 24 bits of
            // Dischargestate to be zero. For example, with cells at 3.300 and 3.290 and cell 12
            // lowest, the spread is 0.010, so cell 12 becomes 3.293 and all the statistics are
            // rescanned.
            if(Max-Mini<0.015&&Max-Mini>0.005&&(Dischargestate & 0xFFFFFF)==0)
            {
                BatteryInfo[12]=BatteryInfo[12]+0.003F;
                Max=0.1F;
                Mini=200.100001F;
                Total_Voltage=0;
                for(int i=0; i < Section; i++)
                {
                    if(BatteryInfo[i]>Max)
                    { Max=BatteryInfo[i];}
                    if(BatteryInfo[i]<Mini)
                    { Mini=BatteryInfo[i];}
                    Total_Voltage=Total_Voltage+BatteryInfo[i];
                }

            }

        }

    	// This is float division, so a Section of 0 yields NaN rather than an exception.
    	average=Total_Voltage/Section;
    }
	
   /**
    * A full frame needs 120 bytes. A shorter array throws inside the try and returns false, but
    * the fields read before the failure keep their new values.
    */
   public boolean SetValues(byte[] Values)
    {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(Values);
             page=buffer.get();
            Length=buffer.get();
            Section=buffer.get();
            battery_Type=buffer.get();
            verify=buffer.get();
            nc=buffer.get();
            nc2=buffer.getShort();
            Dischargestate=buffer.getInt();
            // OUT_AH comes before IN_AH in the frame, the reverse of the field declarations.
            OUT_AH=buffer.getFloat();
            IN_AH=buffer.getFloat();
            Equal_Voltage=buffer.getFloat();
            BatteryInfo[0]=buffer.getFloat();
            BatteryInfo[1]=buffer.getFloat();
            BatteryInfo[2]=buffer.getFloat();
            BatteryInfo[3]=buffer.getFloat();
            BatteryInfo[4]=buffer.getFloat();
            BatteryInfo[5]=buffer.getFloat();
            BatteryInfo[6]=buffer.getFloat();
            BatteryInfo[7]=buffer.getFloat();
            BatteryInfo[8]=buffer.getFloat();
            BatteryInfo[9]=buffer.getFloat();
            BatteryInfo[10]=buffer.getFloat();
            BatteryInfo[11]=buffer.getFloat();
            BatteryInfo[12]=buffer.getFloat();
            BatteryInfo[13]=buffer.getFloat();
            BatteryInfo[14]=buffer.getFloat();
            BatteryInfo[15]=buffer.getFloat();
            BatteryInfo[16]=buffer.getFloat();
            BatteryInfo[17]=buffer.getFloat();
            BatteryInfo[18]=buffer.getFloat();
            BatteryInfo[19]=buffer.getFloat();
            BatteryInfo[20]=buffer.getFloat();
            BatteryInfo[21]=buffer.getFloat();
            BatteryInfo[22]=buffer.getFloat();
            BatteryInfo[23]=buffer.getFloat();
            // The derived values are computed only after all 24 cells are read, and they use the
            // new Section.
            Calculation_Voltage();
            return true;
        }catch (Exception e)
        {
            return false;
        }
    }
/**
 * Each byte is masked to 0..255 before it is added, so {0,0,1,0xFF} yields 511. Needs begin+4 <=
 * p.length.
 */
private int abstractINT(byte []p,int begin )
{
  int inttemp = 0;
  for(int i = begin; i <(begin+4) ;i++ )
  { inttemp <<= 8; inttemp += p[i] & 0xff; }
  return inttemp;
}

/**
 * Gives the same result as abstractINT at offset 0. Only the first four bytes are read, so the
 * array needs at least four.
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
 * The four big-endian bytes are reinterpreted as IEEE 754 float bits, so {0x3F,0x80,0,0} yields
 * 1.0f.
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
