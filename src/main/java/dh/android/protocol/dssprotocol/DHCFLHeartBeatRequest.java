package dh.android.protocol.dssprotocol;

/**
 * Keep-alive, sent with sequence "0" so that no request waits for its reply.
 */
public class DHCFLHeartBeatRequest extends DHCFLRequest {
	public DHCFLHeartBeatRequest() {
		m_mapCFLAsynch.put("operation", "cuHeartbeat");
		m_mapCFLAsynch.put("unit", "OP_CLIENT");
	}

	@Override
	protected String formatBody() {
		return "useless=";
	}

	@Override
	protected String formatUrl() {
		return formatUrl("cuHeartbeat");
	}

	@Override
	protected void parseBody(String strBody) {
	}
}
