/*
 * Keeps one client session with a DMS server: connectToDMS opens the socket, sends a connection
 * request and waits for its reply, then stores the session id and registers with DHClientManager.
 * Later requests (PTZ, camera, snapshot) are built through PDUHelper with the next sequence number
 * and the stored session, then sent by processAction. When processAction is told to wait, it
 * blocks until onOperation matches a reply by sequence. onOperation also takes server-pushed
 * messages: status changes go to the shared DeviceStatus map and the NetEventListener, snapshots
 * go to the listener, and alarms go to the listener registered for their type. Requests sent after
 * connecting, and the heartbeat, read the userID field set by setUserID.
 */
package com.dh.mm.android.client;

import android.util.Log;

import com.dh.mm.android.utilty.DeviceStatus;

import dh.android.protocol.dssprotocol.DHCFLConnectToDMSResponse;
import dh.android.protocol.dssprotocol.DHCFLDeviceAlarmRequest;
import dh.android.protocol.dssprotocol.DHCFLDeviceStatusRequest;
import dh.android.protocol.dssprotocol.DHCFLHeartBeatRequest;
import dh.android.protocol.dssprotocol.DHCFLResponse;
import dh.android.protocol.dssprotocol.DHCFLSnapPicDataRequest;
import dh.android.protocol.dssprotocol.IPDU;
import dh.android.protocol.dssprotocol.Operation;
import dh.android.protocol.http.DHHttpStack;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DMSClient extends Client
{
	private String dmsIp;
	private int dmsPort;
	private boolean isConnect;
	private long session;
	private long userID;
	
	//按告警类型存放告警侦听器
	private Map< Integer, IAlarmListener> mapAlarmListener = new HashMap< Integer, IAlarmListener>();
	//设置告警侦听器
	public void addAlarmListener( int nType, IAlarmListener listener)
	{
		// put replaces any listener already registered for nType, so each type has at most one
		// listener.
		mapAlarmListener.put(nType, listener);
	}

	/** Removes the alarm listener of this type if it is still this one */
	public void removeAlarmListener( int nType, IAlarmListener listener)
	{
		// Compares by reference, so a caller holding an older listener cannot remove a newer one
		// registered for the same type.
		if (mapAlarmListener.get(nType) == listener)
		{
			mapAlarmListener.remove(nType);
		}
	}
	
	/**
	 * Returns 0 on success and 1001 if the socket connect fails. Returns 1002 if processAction,
	 * waiting up to 10 000 ms, reports a non-zero ret. Otherwise it returns the server's status
	 * code when that code is not 200. Only a 200 sets the session, address and connected flag and
	 * registers the client.
	 */
	public int connectToDMS(final String ip, final int port,
			final long userID, final int token, final int nConTimeout) {
		int nClientErr = 0;

		int nRet = httpClient.connect(ip, port, nConTimeout);
		if (nRet != 0) {
			nClientErr = 1001;
		} else {
			long nSequence = super.getNextSequence();
			// The session argument is 0 here because the DMS session only comes from this
			// request's reply.
			Operation operation = PDUHelper.getDMSConnectionOperation(ip, port,
					userID, 0, nSequence, token);
			RequestResponseItem ri = processAction(operation, nSequence, true,
					10 * 1000);
			if (ri.ret != 0) {
				nClientErr = 1002;
			} else {
				// The reply is first read as a generic DHCFLResponse for its status; it is cast to
				// the connection response only after a 200.
				nClientErr = ((DHCFLResponse) ri.pdu).getStatusCode();
				if (nClientErr == 200) {
					DHCFLConnectToDMSResponse resp = (DHCFLConnectToDMSResponse) ri.pdu;
					session = resp.getSessionID();
					dmsIp = ip;
					dmsPort = port;
					isConnect = true;
					
					// 预先生成心跳包，由连接定时发送
					DHCFLHeartBeatRequest pdu = new DHCFLHeartBeatRequest();
					pdu.setDestIp(ip);
					pdu.setDestPort(port);
					// The heartbeat uses sequence 0 and so takes no number from the request
					// counter.
					pdu.setSequence("0");
					pdu.setSession(String.valueOf(session));
					// The id comes from the userID field set by setUserID, not from this method's
					// userID argument.
					pdu.setId(String.valueOf(this.userID));
					DHHttpStack httpStack = pdu.serialize();
					String strHeartBeat = httpStack.packet();
					
					byte[] keepLiveBuf = strHeartBeat.getBytes();
					httpClient.setKeepLiveSpan(40);
					httpClient.setKeepLiveBuf(keepLiveBuf);
					DHClientManager.instance().addClient( this);
					
					// A 200 status is reported to callers as 0.
					nClientErr = 0;
				}
			}
		}
		return nClientErr;
	}
	
	/**
	 * Sends without waiting (wait flag false, timeout 0) and always returns 0. nChannel is taken
	 * as 1-based and sent 0-based, so channel 1 goes out as 0.
	 */
	public int ptzControl( String deviceID, int nChannel, final byte direct,
    		final byte stepX, final byte stepY, final byte bStop)
    {
    	long nSequence = super.getNextSequence();
    	Operation operation = PDUHelper.getPTZOperation("", 0, userID, session, nSequence, deviceID, nChannel - 1, direct, stepX, stepY, bStop);
    	processAction( operation, nSequence, false, 0);
    	return 0;
    }
	
	/**
	 * Like ptzControl: no wait, always returns 0, and the channel is shifted from 1-based to
	 * 0-based.
	 */
	public int cameraControl( String deviceID, int nChannel, final String cameraID,
    		final byte operation, final byte type, final byte stop)
    {
    	long nSequence = super.getNextSequence();
    	Operation operationExecute = PDUHelper.getCameraOperation("", 0,  userID, session, nSequence, deviceID, nChannel - 1, cameraID, operation, type, stop);
    	processAction( operationExecute, nSequence, false, 0);
    	return 0;
    }
	
	/**
	 * Waits up to 10 000 ms for the reply to the request. The picture data itself arrives through
	 * the command-29 branch of onOperation. Returns 0 on 200, 1002 when processAction reports a
	 * non-zero ret, and 521 for any other status. nChannel is passed unchanged, without the minus
	 * one used by ptzControl.
	 */
	public int snapPicture( String deviceID, int nChannel)
    {
    	long nSequence = super.getNextSequence();
    	Operation operation = PDUHelper.getSnapPicOperation("", 0, userID, session, nSequence, deviceID, nChannel);
    	RequestResponseItem ri = processAction(operation, nSequence, true, 10*1000);
    	int nClientErr = 0;
    	if(ri.ret != 0)
    	{
    		nClientErr = 1002;
    	}
    	else
    	{
    		nClientErr = ((DHCFLResponse)ri.pdu).getStatusCode();
    		if(nClientErr == 200)
    		{
    			nClientErr = 0;
    		}
    		else
    		{
    			nClientErr = 521;
    		}
    	}
    	return nClientErr;
    }
	
	public int disconnectDMS()
	{
		// Unregisters from the manager before closing the socket; the close result is returned.
		DHClientManager.instance().removeClient(this);
		int iRet = this.httpClient.close();
		isConnect = false;
		return iRet;
	}

	public String getDmsIp() {
		return dmsIp;
	}

	public int getDmsPort() {
		return dmsPort;
	}
	
	public boolean isConnect()
	{
		return isConnect;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}
		
	/**
	 * Called for each parsed packet. Commands 21, 29 and 30 are server pushes handled here, and
	 * each returns 0. Any other command is treated as the reply to a pending request.
	 */
	@Override
	public int onOperation(Operation operation) {
		IPDU response = operation.getPDU();
		int cmd = operation.getCommand();
		String msg = String.format("Get packet of cmd = %1$d", cmd);
		Log.d("logic", msg);
		switch (cmd) {
		case 21:
		{
			DHCFLDeviceStatusRequest deviceStatusRequest = (DHCFLDeviceStatusRequest) response;
			String deviceID = deviceStatusRequest.getDeviceID();
			int deviceStatus = deviceStatusRequest.getDeviceStatus();
			onDeviceStateChange(deviceID, deviceStatus);
			return 0;
		}
		case 29:
		{
			DHCFLSnapPicDataRequest pictureDataRequest = (DHCFLSnapPicDataRequest) response;
			String deviceId = pictureDataRequest.getDeviceID();
			int channelNum = pictureDataRequest.getChannel();
			ByteBuffer pictureData = pictureDataRequest.getPictureData();
			if (netEventListener != null) {
				netEventListener.pictureData(deviceId, channelNum, pictureData);
			}
			return 0;
		}
		//转发告警消息
		case 30:
		{
			DHCFLDeviceAlarmRequest alarmRequest = (DHCFLDeviceAlarmRequest) response;
			// An alarm whose type has no registered listener is dropped.
			if (mapAlarmListener.containsKey(alarmRequest.getAlarmType()))
			{
				IAlarmListener listener = mapAlarmListener.get(alarmRequest.getAlarmType());
				if (listener != null)
				{
					listener.onAlarmMessage(alarmRequest.getDeviceId(), alarmRequest.getAlarmType(), alarmRequest.getAlarmMessage());
				}
			}
			return 0;
		}
		default: {
			// 按序列号唤醒等待该应答的请求
			synchronized (lstRequestItemsLock) {

				// Every pending item whose sequence, as a decimal string, equals the reply's
				// sequence gets the PDU and is woken. The loop does not stop at the first match.
				for (RequestResponseItem ri : lstRequestItems) {
					String strResponseSequence = response.getSequence();
					if (String.valueOf(ri.sequence).equals(strResponseSequence)) {
						ri.pdu = operation.getPDU();

						// notify requires holding ri.event's monitor; the flag is set under the
						// same lock before the notify.
						synchronized (ri.event) {
							ri.event.setEvent();
							ri.event.notify();
						}

					}
				}

			}
		}
		}

		return 0;
	}
	
	private void onDeviceStateChange(String deviceID, int deviveStatus) {
		String msg = String.format("Device state change deviceID= %1$s, status=%2$d", deviceID, deviveStatus);
		Log.d("logic" ,msg); 
		// Locks the shared devicesStatus map so this write is serialized with other code that
		// locks it; the listener is called after the lock is released.
		synchronized (DeviceStatus.getInstance().devicesStatus) {
			DeviceStatus.getInstance().devicesStatus.put(deviceID, deviveStatus);
		}
		if (null != netEventListener) {
			netEventListener.deviceStatusChange(deviceID, deviveStatus);
		}
	}


	/**
	 * Socket disconnect and reconnect callbacks forwarded by HttpSocket end here and do nothing;
	 * isConnect is left unchanged.
	 */
	@Override
	public int disconnect() {
		return 0;
	}

	@Override
	public int reconnect() {
		return 0;
	}

	@Override
	public int heartBeat() {
		return httpClient.heartbeat();
	}

	@Override
	public int onParseProgress(int nCurDataLen, int nTotalDataLen) {
		return 0;
	}
	
	
}
