/*
 * Static factories, each building one request PDU, filling it and wrapping it in a new Operation
 * for a client to send. They share no state. Each sets the destination address and writes the
 * sequence as a decimal string, most set the session and an id string from userID, and then the
 * request's own fields are added. onOperation later matches a reply to the caller's sequence, so
 * two pending requests with the same sequence would both receive the same reply. DMSClient passes
 * an empty address and port 0 for the DMS requests.
 */
package com.dh.mm.android.client;

import dh.android.protocol.dssprotocol.DHCFLCameraOperationRequest;
import dh.android.protocol.dssprotocol.DHCFLConnectToDMSRequest;
import dh.android.protocol.dssprotocol.DHCFLDeviceGrantRequest;
import dh.android.protocol.dssprotocol.DHCFLGetBusInfoRequest;
import dh.android.protocol.dssprotocol.DHCFLGetFileRequest;
import dh.android.protocol.dssprotocol.DHCFLGetUserGroupsRequest;
import dh.android.protocol.dssprotocol.DHCFLLoginRequest;
import dh.android.protocol.dssprotocol.DHCFLLogoutRequest;
import dh.android.protocol.dssprotocol.DHCFLPtzRequest;
import dh.android.protocol.dssprotocol.DHCFLRequestVideoRequest;
import dh.android.protocol.dssprotocol.DHCFLSnapPicRequest;
import dh.android.protocol.dssprotocol.DHCFLStopVideoRequest;
import dh.android.protocol.dssprotocol.Operation;

public class PDUHelper {
	/**
	 * No session exists yet, so the session and id are "0" and the user id is 0.
	 */
	public static Operation getLoginOperation(long sequence, String strDssIP,
			int nDssPort, String userName, String password) {
		Operation operation = new Operation();
		DHCFLLoginRequest loginRequestPDU = new DHCFLLoginRequest();
		operation.setPDU(loginRequestPDU);
		loginRequestPDU.setDestIp(strDssIP);
		loginRequestPDU.setDestPort(nDssPort);
		loginRequestPDU.setUserId(0);
		loginRequestPDU.setUserName(userName);
		loginRequestPDU.setPassword(password);
		loginRequestPDU.setSequence(String.valueOf(sequence));
		loginRequestPDU.setSession("0");
		loginRequestPDU.setId("0");
		return operation;
	}

	public static Operation getLogoutOperation(String strDssIP, int nDssPort,
			long session, long sequence, long userID) {
		Operation operation = new Operation();
		DHCFLLogoutRequest logoutRequestPDU = new DHCFLLogoutRequest();
		operation.setPDU(logoutRequestPDU);

		// The (int) cast keeps only the low 32 bits, so an id above Integer.MAX_VALUE wraps to a
		// negative number instead of failing.
		logoutRequestPDU.setUserID((int) userID);
		logoutRequestPDU.setDestIp(strDssIP);
		logoutRequestPDU.setDestPort(nDssPort);
		logoutRequestPDU.setSequence(String.valueOf(sequence));
		logoutRequestPDU.setSession(String.valueOf(session));
		return operation;
	}

	public static Operation getUserGroupOperation(String strDssIP,
			int nDssPort, long session, long sequence, long userID) {
		Operation operation = new Operation();
		DHCFLGetUserGroupsRequest pdu = new DHCFLGetUserGroupsRequest();
		operation.setPDU(pdu);

		pdu.setDestIp(strDssIP);
		pdu.setDestPort(nDssPort);
		pdu.setSequence(String.valueOf(sequence));
		pdu.setSession(String.valueOf(session));
		// Because the id goes through a string, one outside int range throws
		// NumberFormatException; for example, 3000000000 fails where a cast would wrap.
		pdu.setUserId(Integer.parseInt(String.valueOf(userID)));
		pdu.setId(String.valueOf(userID));
		return operation;
	}

	public static Operation getOrganizationOperation(String strDssIP,
			int nDssPort, long session, long sequence, long userID,
			int nGroupID) {
		Operation operation = new Operation();
		DHCFLGetFileRequest pdu = new DHCFLGetFileRequest();
		operation.setPDU(pdu);

		pdu.setDestIp(strDssIP);
		pdu.setDestPort(nDssPort);
		pdu.setSequence(String.valueOf(sequence));
		pdu.setSession(String.valueOf(session));
		pdu.setId(String.valueOf(userID));
		pdu.setUserId(Integer.parseInt(String.valueOf(userID)));
		pdu.setType((byte) 1);
		// The group id is sent as the name in decimal text, so group 12 becomes "12".
		pdu.setName(String.valueOf(nGroupID));
		return operation;
	}

	public static Operation getRequestVideoOperation(String strDssIP,
			int nDssPort, long session, long sequence, long userID,
			String strDeviceID, int nCameraID, byte type, int nStream) {
		Operation operation = new Operation();
		DHCFLRequestVideoRequest pdu = new DHCFLRequestVideoRequest();
		operation.setPDU(pdu);

		pdu.setDestIp(strDssIP);
		pdu.setDestPort(nDssPort);
		pdu.setSequence(String.valueOf(sequence));
		pdu.setSession(String.valueOf(session));
		pdu.setId(String.valueOf(userID));
		pdu.setType(type);
		pdu.setStream(nStream);
		pdu.setDevId(strDeviceID);
		pdu.setCameraId(nCameraID);
		return operation;
	}

	public static Operation getRequestStopVideoOperation(String strDssIP,
			int nDssPort, long session, long sequence, long userID, int sessionID) {
		Operation operation = new Operation();
		DHCFLStopVideoRequest pdu = new DHCFLStopVideoRequest();
		operation.setPDU(pdu);

		pdu.setDestIp(strDssIP);
		pdu.setDestPort(nDssPort);
		pdu.setSequence(String.valueOf(sequence));
		pdu.setSession(String.valueOf(session));
		pdu.setId(String.valueOf(userID));
		// sessionID is a separate int from the session argument that fills setSession.
		pdu.setSessionID(sessionID);
		return operation;
	}

	public static Operation getGrantRightOperation(String strDssIP,
			int nDssPort, long session, long sequence, long userID,
			String strDeviceID, int nChannelCount) {
		Operation operation = new Operation();
		DHCFLDeviceGrantRequest pdu = new DHCFLDeviceGrantRequest();
		operation.setPDU(pdu);

		pdu.setDestIp(strDssIP);
		pdu.setDestPort(nDssPort);
		pdu.setSequence(String.valueOf(sequence));
		pdu.setSession(String.valueOf(session));
		pdu.setId(String.valueOf(userID));

		// Builds one all-ones mask with a byte per channel, so 4 channels give {1,1,1,1}. A count
		// of 0 gives an empty mask, and a negative count throws NegativeArraySizeException.
		byte[] byteAllAllowPtz = new byte[nChannelCount];
		for (int i = 0; i < nChannelCount; i++) {
			byteAllAllowPtz[i] = 1;
		}

		// These three names point to the same array as the PTZ mask, not to copies, so writing to
		// one mask changes all four.
		byte[] byteAllAllowConfig = byteAllAllowPtz;
		byte[] byteAllAllowAlarm = byteAllAllowPtz;
		byte[] byteAllAllowVideo = byteAllAllowPtz;

		pdu.setDVRID(strDeviceID);
		pdu.setReserved(0x00);
		pdu.setDiskFailed((byte) 1);
		pdu.setDiskFull((byte) 1);
		// Same string parse as getUserGroupOperation: an id outside int range throws
		// NumberFormatException.
		pdu.setClientID(Integer.parseInt(String.valueOf(userID)));
		pdu.setControlLevel((byte) 1);
		pdu.setPtzRight((byte) 1);
		pdu.setPtzChannel(byteAllAllowPtz);
		// Config and alarm rights are 0 while their channel masks are still all ones; PTZ, status
		// and video rights are 1.
		pdu.setConfigRight((byte) 0);
		pdu.setConfigChannel(byteAllAllowConfig);
		pdu.setM_alarmRight((byte) 0);
		pdu.setAlarmChannel(byteAllAllowAlarm);
		pdu.setStatusRight((byte) 1);
		pdu.setVideoRight((byte) 1);
		pdu.setVideoChannel(byteAllAllowVideo);
		return operation;
	}

	public static Operation getDMSConnectionOperation(String strDssIP,
			int nDssPort, long userID, long session, long sequence, int nToken) {
		Operation operation = new Operation();
		DHCFLConnectToDMSRequest pdu = new DHCFLConnectToDMSRequest();
		operation.setPDU(pdu);

		pdu.setDestIp(strDssIP);
		pdu.setDestPort(nDssPort);
		pdu.setSequence(String.valueOf(sequence));
		pdu.setSession(String.valueOf(session));
		pdu.setId(String.valueOf(userID));
		// The user id goes out twice: as the decimal id string and as clientID narrowed by an
		// (int) cast.
		pdu.setClientID((int) userID);
		pdu.setToken(nToken);
		return operation;
	}

	public static Operation getPTZOperation(String strDmsIP, int nDmsPort,
			long userID, long session, long sequence, String strDeviceID,
			int nChannel, byte direct, byte stepX, byte stepY, byte bStop) {
		Operation operation = new Operation();
		DHCFLPtzRequest pdu = new DHCFLPtzRequest();
		operation.setPDU(pdu);

		pdu.setDestIp(strDmsIP);
		pdu.setDestPort(nDmsPort);
		pdu.setSequence(String.valueOf(sequence));
		pdu.setSession(String.valueOf(session));
		pdu.setId(String.valueOf(userID));
		pdu.setClientId((int) userID);
		pdu.setDeviceId(strDeviceID);
		// The channel is narrowed to a byte. Values above 127 become negative and bits above the
		// low 8 are lost, so 200 is sent as -56. ptzControl has already changed the channel from
		// 1-based to 0-based.
		pdu.setChannel((byte) nChannel);
		pdu.setDirect(direct);
		pdu.setStepX(stepX);
		pdu.setStepY(stepY);
		pdu.setStop(bStop);
		return operation;
	}

	public static Operation getCameraOperation(String strDmsIP, int nDmsPort,
			long userID, long session, long sequence, String strDeviceID,
			int nChannel, String cameraID, byte operation, byte type,
			byte stop) {
		// Named operationRet because the byte parameter operation, which carries the client action
		// code, already has the plain name.
		Operation operationRet = new Operation();
		DHCFLCameraOperationRequest pdu = new DHCFLCameraOperationRequest();
		operationRet.setPDU(pdu);
		
		pdu.setDestIp(strDmsIP);
		pdu.setDestPort(nDmsPort);
		pdu.setSequence(String.valueOf(sequence));
		pdu.setSession(String.valueOf(session));
		pdu.setId(String.valueOf(userID));
		pdu.setDeviceID(strDeviceID);
		// Narrowed to a byte the same way as the PTZ channel.
		pdu.setChannelNum((byte) nChannel);
		pdu.setCameraID(cameraID);
		pdu.setClientOperation(operation);
		pdu.setType(type);
		pdu.setStop(stop);
		return operationRet;
	}

	public static Operation getSnapPicOperation(String strDmsIP, int nDmsPort,
			long userID, long session, long sequence, String strDeviceID,
			int nChannel) {
		Operation operation = new Operation();
		DHCFLSnapPicRequest pdu = new DHCFLSnapPicRequest();
		
		operation.setPDU(pdu);
		
		pdu.setDestIp(strDmsIP);
		pdu.setDestPort(nDmsPort);
		pdu.setSequence(String.valueOf(sequence));
		pdu.setSession(String.valueOf(session));
		pdu.setId(String.valueOf(userID));
		pdu.setDeviceId(strDeviceID);
		// Narrowed to a byte like the other channels; snapPicture passes its channel here without
		// subtracting 1.
		pdu.setChannel((byte)nChannel);
		
		return operation;
	}
	
	public static Operation getRequestBusInfoOperation(String strDmsIP, int nDmsPort,
			long userID, long session, long sequence, String strDeviceID,
			int nType)
	{
		Operation operation = new Operation();
		DHCFLGetBusInfoRequest pdu = new DHCFLGetBusInfoRequest();
		operation.setPDU(pdu);
		
		pdu.setDestIp(strDmsIP);
		pdu.setDestPort(nDmsPort);
		pdu.setSequence(String.valueOf(sequence));
		pdu.setSession(String.valueOf(session));
		pdu.setId(String.valueOf(userID));
		pdu.setDeviceID(strDeviceID);
		// nType is sent as an int without any conversion.
		pdu.setType(nType);
		return operation;
	}
}
