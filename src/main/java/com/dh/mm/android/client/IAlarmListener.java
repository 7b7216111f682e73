package com.dh.mm.android.client;

import dh.android.protocol.dssprotocol.DHCFLDeviceAlarmRequest;

/**
 * Registered with DMSClient.addAlarmListener for one alarm type; alarmMsg is null when the alarm
 * carries no message.
 */
public interface IAlarmListener {
	public void onAlarmMessage(String deviceID, int nMsgType, DHCFLDeviceAlarmRequest.AlarmMessage alarmMsg);
}
