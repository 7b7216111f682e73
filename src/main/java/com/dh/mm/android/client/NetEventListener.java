/*
 * Network event callbacks; DMSClient calls deviceStatusChange after updating the shared status
 * map, and pictureData for snapshot pushes.
 */
package com.dh.mm.android.client;

import java.nio.ByteBuffer;

public interface NetEventListener {
	public int reconnect();
	public int disconnect();
	public void deviceStatusChange(String deviceID, int deviveStatus);
	//接收快照数据消息
	public void pictureData(String deviceID, int nChannelNum ,ByteBuffer pictureData);
	public void deviceGPS(String deviceID, long nTime, long lnGpsValue);
}
