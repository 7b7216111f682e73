/*
 * Builds the cuLogout request with the user id as its only body field, e.g. "userid=7". The reply
 * is DHCFLLogoutResponse, so parseBody reads nothing.
 */
package dh.android.protocol.dssprotocol;

public class DHCFLLogoutRequest extends DHCFLRequest {
	private int m_nUserID = 0;

	public DHCFLLogoutRequest() {
		m_mapCFLAsynch.put("operation", "cuLogout");
		m_mapCFLAsynch.put("unit", "OP_CLIENT");
	}

	public void setUserID(int nUserID) {
		m_nUserID = nUserID;
	}

	@Override
	protected String formatBody() {
		return String.format("userid=%1$d", m_nUserID);
	}

	@Override
	protected String formatUrl() {
		return formatUrl("cuLogout");
	}

	@Override
	protected void parseBody(String strBody) {
	}
}
