/*
 * Builds the PLAY request, adding a Range header to the base request line, CSeq and Session.
 */
package dh.android.protocol.rtsp;

public class DHRTSPPlayRequest extends DHRTSPRequest {
	/**
	 * Stays null until setRange is called, so by default no Range field is written.
	 */
	private String m_strRange = null;

	public DHRTSPPlayRequest() {
		super("PLAY");
	}

	/**
	 * Seconds from the start; 0 to 0 plays from now on.
	 */
	public void setRange(long lStart, long lEnd) {
		// For example, 10 and 20 give "npt=10-20", and 5 and 5 give "npt=5-", an open end.
		m_strRange = "npt=" + lStart + "-" + (lEnd > lStart ? String.valueOf(lEnd) : "");
	}

	@Override
	public DHRTSPStack serialize() {
		DHRTSPStack dhPacket = super.serialize();
		dhPacket.setHeadFields("Range", m_strRange);
		return dhPacket;
	}
}
