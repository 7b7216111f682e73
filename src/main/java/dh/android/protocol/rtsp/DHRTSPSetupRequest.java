/*
 * Builds the SETUP request by adding a Transport header to the base request fields.
 */
package dh.android.protocol.rtsp;

public class DHRTSPSetupRequest extends DHRTSPRequest {
	/**
	 * While null, the Transport field is left out of the packet.
	 */
	private String m_strTransport = null;

	public DHRTSPSetupRequest() {
		super("SETUP");
	}

	public void setTransport(String strTransport) {
		m_strTransport = strTransport;
	}

	@Override
	public DHRTSPStack serialize() {
		DHRTSPStack dhPacket = super.serialize();
		dhPacket.setHeadFields("Transport", m_strTransport);
		return dhPacket;
	}
}
