/*
 * Builds the cuConnectToDMS request, whose body carries the client id and the token that
 * DHCFLDeviceGrantResponse.getToken gives. The session comes back in DHCFLConnectToDMSResponse, so
 * parseBody reads nothing.
 */
package dh.android.protocol.dssprotocol;

/**
 * Opens a session on the DMS with the token of a cuDeviceGrant reply.
 */
public class DHCFLConnectToDMSRequest extends DHCFLRequest {
	private int m_nClientID = 0;
	private int m_nToken = 0;

	public DHCFLConnectToDMSRequest() {
		m_mapCFLAsynch.put("operation", "cuConnectToDMS");
		m_mapCFLAsynch.put("unit", "OP_CLIENT");
	}

	public void setClientID(int nClientID) {
		m_nClientID = nClientID;
	}

	public void setToken(int nToken) {
		m_nToken = nToken;
	}

	@Override
	protected String formatBody() {
		// Both values are 0 when never set, e.g. "clientid=0&token=0".
		return String.format("clientid=%1$d&token=%2$d", m_nClientID, m_nToken);
	}

	@Override
	protected String formatUrl() {
		return formatUrl("cuConnectToDMS");
	}

	@Override
	protected void parseBody(String strBody) {
	}
}
