/*
 * Holds an id, a name and a MAC string for one device, set through the constructor or the setters;
 * setblueName and getblueName read and write the Name field.
 */
package com.smart.smartbms;

public class BatteryInfo
{
    private String id;
    private String Name;
    private String Mac;
   public BatteryInfo(String id,String name,String mac)
   {
       this.id = id;
   	   Name = name;
   	   Mac = mac;
   }
    public void setid(String id)
    {
        this.id = id;
    }
    public void setblueName(String blueName)
    {
        Name = blueName;
    }
    public void setMac(String Mac)
    {
        this.Mac = Mac;
    }
    
    public String getid()
    {
       return id;
    }
    public String getblueName()
    {
        return Name;
    }
    public String getMac()
    {
        return Mac;
    }
}
