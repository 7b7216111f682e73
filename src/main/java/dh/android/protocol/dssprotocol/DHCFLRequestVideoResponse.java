package dh.android.protocol.dssprotocol;

/**
 * Where the asked stream is served: rtspurl (rtsp://ip:port/path, or several joined by "|"),
 * token and the video session id that cuStopVideo releases.
 */
public class DHCFLRequestVideoResponse extends DHCFLResponseXMLParser {
	public DHCFLRequestVideoResponse() {
		init();
	}

	public String getRtspUrl() {
		return m_mapResponse.get(RESPONSE_INFO[0]);
	}

	public String getToken() {
		return m_mapResponse.get(RESPONSE_INFO[1]);
	}

	public int getSessionId() {
		return getIntValue(RESPONSE_INFO[2]);
	}

	@Override
	protected void init() {
		RESPONSE_INFO = new String[] { "rtspurl", "token", "sessionid" };
		super.init();
	}
}
