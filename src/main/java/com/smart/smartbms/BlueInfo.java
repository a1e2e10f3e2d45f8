/*
 * Holds one scanned device's id, name, MAC and a display string for its signal strength, which
 * setsignal builds from a numeric reading.
 */
package com.smart.smartbms;

public class BlueInfo
{
    private String id;
    private String blueName;
    private String Mac;
    private String signal;
    public void setid(String id)
    {
        this.id = id;
    }
    public void setblueName(String blueName)
    {
        this.blueName = blueName;
    }
    public void setMac(String Mac)
    {
        this.Mac = Mac;
    }
   public void setsignal(String signal)
   {
	   // Adds 139 to the parsed reading and caps the result at 100. For example, "-60" becomes
	   // 79%. A non-numeric string throws NumberFormatException, and low readings are not clamped,
	   // so "-150" gives -11%.
	   int val=Integer.valueOf(signal)+139;
	   if(val>100)
		   this.signal="信号强度：100%";
	   else
       this.signal="信号强度："+String.valueOf(Integer.valueOf(signal)+139)+"%";
   }
    public String getid() 
    {
       return id;
    }
    public String getblueName() 
    {
        return blueName;
    }
    public String getMac()
    {
        return Mac;
    }
    public String getsignal()
    {
        return signal;
    }

}
