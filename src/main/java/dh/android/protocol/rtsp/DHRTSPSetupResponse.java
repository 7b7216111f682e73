/*
 * Reads the CSeq, Transport and Session headers of a SETUP reply and takes the server port out of
 * the Transport value.
 */
package dh.android.protocol.rtsp;

public class DHRTSPSetupResponse extends DHRTSPResponse {
	
	private String m_strSession;
	private String m_strTransport;
	private int m_nServerPort;

	public DHRTSPSetupResponse() {
		m_strSession = null;
		m_strTransport = null;
		m_nServerPort = 0;
	}

	public String getSession() {
		return m_strSession;
	}

	public String getTransport() {
		return m_strTransport;
	}

	public int getServerPort() {
		return m_nServerPort;
	}

	protected boolean parseHead(DHRTSPStack dhPacket) {
		boolean bRet = true;
		m_nCSeq = dhPacket.getHeadWithInt("CSeq");
		m_strTransport = dhPacket.getHeadWithStr("Transport");
		m_strSession = dhPacket.getHeadWithStr("Session");
		
		m_nServerPort = parseServerPort(m_strTransport);
		
		return bRet;
	}
	
	/**
	 * Splits on ';' and parses the text after the first server_port= it finds, so
	 * "RTP/AVP/DHTP;unicast;server_port=8000" gives 8000. Returns -1 when the header is null, the
	 * key is absent, or the rest is not a plain integer, such as a "8000-8001" range.
	 */
	private int parseServerPort(String strTransport) {
		if (strTransport != null) {
			String[] arrayInfo = strTransport.split(";");
			String strServerPort;
			for (int i = 0; i < arrayInfo.length; ++i) {
				int index = arrayInfo[i].indexOf("server_port=");
				if (index != -1) {
					strServerPort = arrayInfo[i].substring((index + "server_port=".length()));
					try {
						return Integer.valueOf(strServerPort);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						return -1;
					}
				}
			}
			return -1;
		}
		return -1;
	}

}
