/*
 * Builds the cuLogin request from the user id, user name and password; parseBody reads nothing.
 */
package dh.android.protocol.dssprotocol;

/**
 * cuLogin: user name and password in the body.
 */
public class DHCFLLoginRequest extends DHCFLRequest {
	private int m_nUserId = 0;
	private String m_strUserName = null;
	private String m_strPassword = null;

	public DHCFLLoginRequest() {
		m_mapCFLAsynch.put("operation", "cuLogin");
		m_mapCFLAsynch.put("unit", "OP_CLIENT");
	}

	public void setUserId(int nUserId) {
		m_nUserId = nUserId;
	}

	public void setUserName(String strUserName) {
		m_strUserName = strUserName;
	}

	public void setPassword(String strPassword) {
		m_strPassword = strPassword;
	}

	@Override
	protected String formatBody() {
		// Values are written without escaping, so a value must not hold "&", or parseFields reads
		// it as extra fields. An unset name or password is written as "null".
		return String.format("userid=%1$d&username=%2$s&password=%3$s", m_nUserId, m_strUserName, m_strPassword);
	}

	@Override
	protected String formatUrl() {
		return formatUrl("cuLogin");
	}

	@Override
	protected void parseBody(String strBody) {
	}
}
