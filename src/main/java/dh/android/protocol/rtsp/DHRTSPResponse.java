package dh.android.protocol.rtsp;

/**
 * Base of the RTSP replies: status, reason and CSeq; subclasses read their own fields in
 * parseHead.
 */
public class DHRTSPResponse implements IDataUnit {
	protected int m_nCSeq = 0;
	private String m_strStatusCode = null;
	private String m_strReasonPhrase = null;

	@Override
	public DHRTSPStack serialize() {
		DHRTSPStack dhPacket = new DHRTSPStack();
		dhPacket.setAckLine("RTSP/1.0", m_strStatusCode, m_strReasonPhrase);
		dhPacket.setHeadFields("CSeq", String.valueOf(m_nCSeq));
		return dhPacket;
	}

	@Override
	public boolean deserialize(DHRTSPStack dhPacket) {
		m_strStatusCode = dhPacket.getStatusCode();
		m_strReasonPhrase = dhPacket.getReasonPhrase();
		return parseHead(dhPacket);
	}

	protected boolean parseHead(DHRTSPStack dhPacket) {
		m_nCSeq = dhPacket.getHeadWithInt("CSeq");
		return true;
	}
}
