/*
 * Holds one lazily created shared map from device ID to an integer status; clear() drops the
 * instance so the next getInstance() builds a fresh, empty map.
 */
package com.dh.mm.android.platfrom.xc;

import java.util.HashMap;

public class DeviceStatus
{ 
    private static DeviceStatus mDeviceStatus;     
    public HashMap<String, Integer> devicesStatus = null;
      
    
    public DeviceStatus()
    {
        devicesStatus = new HashMap<String, Integer>();
    }
    
    public static DeviceStatus getInstance()
    {
        if(mDeviceStatus == null)
        {
            mDeviceStatus = new DeviceStatus();
        }   
        return mDeviceStatus;
    }
        
    public static void clear()
    {
        if(mDeviceStatus != null)
            mDeviceStatus = null;
    }
    
}
