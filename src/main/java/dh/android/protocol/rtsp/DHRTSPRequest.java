/*
 * Turns a method name and the fields set on it into a DHRTSPStack that is ready for packet();
 * subclasses call super.serialize() and then add their own header fields.
 */
package dh.android.protocol.rtsp;

/**
 * Base of the RTSP requests: request line, CSeq and Session (left out while null).
 */
public abstract class DHRTSPRequest implements IDataUnit {
	private final String m_strMethod;
	/**
	 * When setURL is never called the request line reads, for example, "OPTIONS * RTSP/1.0".
	 */
	private String m_strURL = "*";
	private int m_nCSeq = 0;
	private String m_strSession = null;

	protected DHRTSPRequest(String strMethod) {
		m_strMethod = strMethod;
	}

	public void setURL(String strURL) {
		m_strURL = strURL;
	}

	public void setCSeq(int nCSeq) {
		m_nCSeq = nCSeq;
	}

	public void setSession(String strSession) {
		m_strSession = strSession;
	}

	@Override
	public DHRTSPStack serialize() {
		DHRTSPStack dhPacket = new DHRTSPStack();
		dhPacket.setRequestLine(m_strMethod, m_strURL, "RTSP/1.0");
		// Always written, as 0 if setCSeq was never called, unlike Session, which setHeadFields
		// drops while it is null.
		dhPacket.setHeadFields("CSeq", String.valueOf(m_nCSeq));
		dhPacket.setHeadFields("Session", m_strSession);
		return dhPacket;
	}

	@Override
	public boolean deserialize(DHRTSPStack dhPacket) {
		return false;
	}
}
