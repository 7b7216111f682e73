/*
 * Reads login results from the key/value map filled by the parent parser. init stores the key
 * names in RESPONSE_INFO, and each getter looks up its key by index. Numeric getters return 0 when
 * the value is missing or not an int.
 */
package dh.android.protocol.dssprotocol;

/**
 * 登陆业务响应类<br>
 * 使用全局，键值对解析
 */
public class DHCFLLoginResponse extends DHCFLResponseXMLParser {
	public DHCFLLoginResponse() {
		init();
	}
	
	public String getSessionkey() {
		return m_mapResponse.get(RESPONSE_INFO[0]);
	}
	
	public long getLastLoginTime() {
		long last_login_time = 0;
		try {
			// The value is parsed as an int and then widened, so "2147483648" throws
			// NumberFormatException and yields 0, as does a missing "time".
			last_login_time = Integer.valueOf(m_mapResponse.get(RESPONSE_INFO[1]));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			last_login_time = 0;
		}

		return last_login_time;
	}

	public int getUserId() {
		int id = 0;
		
		try {
			id = Integer.valueOf(m_mapResponse.get(RESPONSE_INFO[2]));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return id;
	}
	
	public int getExpires() {
		int expires = 0;
		
		try {
			expires = Integer.valueOf(m_mapResponse.get(RESPONSE_INFO[3]));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			expires = 0;
		}
		
		return expires;
	}
	
	public String getLastLoginIp() {
		return m_mapResponse.get(RESPONSE_INFO[4]);
	}
	
	public String getAlias() {
		return m_mapResponse.get(RESPONSE_INFO[5]);
	}

	@Override
	protected void init() {
		// The getters index this array, so slots 0 to 5 must stay sessionkey, time, id, expires,
		// addr and alias in that order; the array is filled before super.init runs.
		RESPONSE_INFO = new String[6];
		RESPONSE_INFO[0] = "sessionkey";
		RESPONSE_INFO[1] = "time";
		RESPONSE_INFO[2] = "id";
		RESPONSE_INFO[3] = "expires";
		RESPONSE_INFO[4] = "addr";
		RESPONSE_INFO[5] = "alias";
		super.init();
	}
	
}
