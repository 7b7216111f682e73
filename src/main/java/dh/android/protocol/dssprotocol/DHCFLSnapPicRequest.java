package dh.android.protocol.dssprotocol;

/**
 * Asks the DMS for a picture of one channel; it comes back as a cuSnapPicBak push.
 */
public class DHCFLSnapPicRequest extends DHCFLRequest {
	private String m_strDeviceId = null;
	private byte m_channel = 0;

	public DHCFLSnapPicRequest() {
		m_mapCFLAsynch.put("operation", "cuSnapPic");
		m_mapCFLAsynch.put("unit", "OP_CLIENT");
	}

	public void setDeviceId(String strDeviceId) {
		m_strDeviceId = strDeviceId;
	}

	public void setChannel(byte channel) {
		m_channel = channel;
	}

	@Override
	protected String formatBody() {
		return String.format("id=%1$s&channelno=%2$d", m_strDeviceId, m_channel);
	}

	@Override
	protected String formatUrl() {
		return formatUrl("cuSnapPic");
	}

	@Override
	protected void parseBody(String strBody) {
	}
}
