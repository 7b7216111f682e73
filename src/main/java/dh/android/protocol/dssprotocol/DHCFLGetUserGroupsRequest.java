/*
 * Builds the cuGetUserGroups request, whose only body field is the user id, e.g. "userid=7". The
 * groups come back in DHCFLGetUserGroupsResponse, so parseBody reads nothing.
 */
package dh.android.protocol.dssprotocol;

public class DHCFLGetUserGroupsRequest extends DHCFLRequest {
	private int m_nUserId = 0;

	public DHCFLGetUserGroupsRequest() {
		m_mapCFLAsynch.put("operation", "cuGetUserGroups");
		m_mapCFLAsynch.put("unit", "OP_CLIENT");
	}

	public void setUserId(int nUserId) {
		m_nUserId = nUserId;
	}

	@Override
	protected String formatBody() {
		return String.format("userid=%1$d", m_nUserId);
	}

	@Override
	protected String formatUrl() {
		return formatUrl("cuGetUserGroups");
	}

	@Override
	protected void parseBody(String strBody) {
	}
}
