/*
 * Builds the cuDeviceGrant request body from the device id, the disk flags, the client id and each
 * kind of right with its channel list. Every field is written even when unset. parseBody reads
 * nothing, because the DMS address and the token come back in DHCFLDeviceGrantResponse.
 */
package dh.android.protocol.dssprotocol;

/**
 * Asks the CMS for the rights on one device; the reply names the DMS that serves it. Each channel
 * list is one byte per channel, 1 allowed, written as one digit per channel.
 */
public class DHCFLDeviceGrantRequest extends DHCFLRequest {
	private String m_strDVRID = null;
	private int m_nReserved = 0;
	private byte m_diskFailed = 0;
	private byte m_diskFull = 0;
	private int m_nClientID = 0;
	private byte m_controlLevel = 0;
	private byte m_ptzRight = 0;
	/**
	 * The channel lists start empty, so a list that is never set is sent as an empty value, e.g.
	 * "ptzchannel=".
	 */
	private byte[] m_ptzChannel = new byte[0];
	private byte m_configRight = 0;
	private byte[] m_configChannel = new byte[0];
	private byte m_alarmRight = 0;
	private byte[] m_alarmChannel = new byte[0];
	private byte m_statusRight = 0;
	private byte m_videoRight = 0;
	private byte[] m_videoChannel = new byte[0];

	/**
	 * Operation and unit are put into the LinkedHashMap first, so they lead the CFL_Asynch header,
	 * before sequence, session and id.
	 */
	public DHCFLDeviceGrantRequest() {
		m_mapCFLAsynch.put("operation", "cuDeviceGrant");
		m_mapCFLAsynch.put("unit", "OP_CLIENT");
	}

	public void setDVRID(String strDVRID) {
		m_strDVRID = strDVRID;
	}

	public void setReserved(int nReserved) {
		m_nReserved = nReserved;
	}

	public void setDiskFailed(byte diskFailed) {
		m_diskFailed = diskFailed;
	}

	public void setDiskFull(byte diskFull) {
		m_diskFull = diskFull;
	}

	public void setClientID(int nClientID) {
		m_nClientID = nClientID;
	}

	public void setControlLevel(byte controlLevel) {
		m_controlLevel = controlLevel;
	}

	public void setPtzRight(byte ptzRight) {
		m_ptzRight = ptzRight;
	}

	public void setPtzChannel(byte[] ptzChannel) {
		m_ptzChannel = ptzChannel;
	}

	public void setConfigRight(byte configRight) {
		m_configRight = configRight;
	}

	public void setConfigChannel(byte[] configChannel) {
		m_configChannel = configChannel;
	}

	/**
	 * Sets the value that is written as alarmright.
	 */
	public void setM_alarmRight(byte alarmRight) {
		m_alarmRight = alarmRight;
	}

	public void setAlarmChannel(byte[] alarmChannel) {
		m_alarmChannel = alarmChannel;
	}

	public void setStatusRight(byte statusRight) {
		m_statusRight = statusRight;
	}

	public void setVideoRight(byte videoRight) {
		m_videoRight = videoRight;
	}

	public void setVideoChannel(byte[] videoChannel) {
		m_videoChannel = videoChannel;
	}

	private static String formatChannels(byte[] channels) {
		StringBuffer strChannels = new StringBuffer();
		// Each byte is appended as its decimal number, so {1, 1, 0, 1} gives "1101". A value above
		// 9 or below 0 takes more than one character.
		for (byte channel : channels) {
			strChannels.append(channel);
		}
		return strChannels.toString();
	}

	@Override
	protected String formatBody() {
		// Fifteen fields are written in a fixed order. Bytes go through %d as numbers, so a right
		// of 1 is written "1", and an unset DVR id is written "id=null".
		return String.format("id=%1$s&reserved=%2$d&diskfailed=%3$d&diskfull=%4$d&clientid=%5$d&controllevel=%6$d"
				+ "&ptzright=%7$d&ptzchannel=%8$s&configright=%9$d&configchannel=%10$s&alarmright=%11$d"
				+ "&alarmchannel=%12$s&statusright=%13$d&videoright=%14$d&videochannel=%15$s",
				m_strDVRID, m_nReserved, m_diskFailed, m_diskFull, m_nClientID, m_controlLevel,
				m_ptzRight, formatChannels(m_ptzChannel), m_configRight, formatChannels(m_configChannel), m_alarmRight,
				formatChannels(m_alarmChannel), m_statusRight, m_videoRight, formatChannels(m_videoChannel));
	}

	@Override
	protected String formatUrl() {
		return formatUrl("cuDeviceGrant");
	}

	@Override
	protected void parseBody(String strBody) {
	}
}
