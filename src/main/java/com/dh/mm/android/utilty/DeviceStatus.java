/*
 * Keeps one lazily created map from device ID to status code; clear() discards that instance, so
 * the next getInstance() call builds a new one with an empty map.
 */
package com.dh.mm.android.utilty;

import java.util.HashMap;

public class DeviceStatus {
	
	private static DeviceStatus mDeviceStatus = null;
	/**
	 * 设备状态，以设备ID为键
	 */
    public HashMap<String,Integer> devicesStatus = null;
    
    public DeviceStatus () {
    	devicesStatus = new HashMap<String,Integer>();
    }
    
    public static DeviceStatus getInstance() {
    	if ( null == mDeviceStatus) {
    		mDeviceStatus = new DeviceStatus();
    	}
    	return mDeviceStatus;
    }
    
    public static void clear() {
    	if (null != mDeviceStatus) {
    		mDeviceStatus = null;
    	}
    }
}
