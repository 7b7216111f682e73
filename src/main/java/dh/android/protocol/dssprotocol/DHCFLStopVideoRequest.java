/*
 * Builds the cuStopVideo request from the id that DHCFLRequestVideoResponse.getSessionId gave,
 * e.g. "sessionid=12"; an unset id sends 0. parseBody reads nothing.
 */
package dh.android.protocol.dssprotocol;

/**
 * Releases the video session that cuRequestVideo gave.
 */
public class DHCFLStopVideoRequest extends DHCFLRequest {
	private int m_nSessionID = 0;

	public DHCFLStopVideoRequest() {
		m_mapCFLAsynch.put("operation", "cuStopVideo");
		m_mapCFLAsynch.put("unit", "OP_CLIENT");
	}

	public void setSessionID(int nSessionID) {
		m_nSessionID = nSessionID;
	}

	@Override
	protected String formatBody() {
		return String.format("sessionid=%1$d", m_nSessionID);
	}

	@Override
	protected String formatUrl() {
		return formatUrl("cuStopVideo");
	}

	@Override
	protected void parseBody(String strBody) {
	}
}
