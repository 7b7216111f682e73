package dh.android.protocol.dssprotocol;

import dh.android.protocol.http.DHHttpStack;

import java.io.UnsupportedEncodingException;

/**
 * Base for CFL requests and for the server pushes, which come as requests too. On the wire:
 * <pre>
 * POST http://ip:port/&lt;operation&gt;[?query] HTTP/1.1
 * CFL_Asynch: operation=&lt;op&gt;&amp;unit=OP_CLIENT&amp;sequence=&lt;n&gt;&amp;session=&lt;s&gt;&amp;id=&lt;user id&gt;
 * Content-Length: &lt;GBK bytes of the body&gt;
 *
 * &lt;body: key=value pairs joined by &amp;, not escaped&gt;
 * </pre>
 * Bodies of the requests: cuLogin userid, username, password; cuLogout and cuGetUserGroups
 * userid; cuHeartbeat useless=; cuStopVideo sessionid; cuDeviceGrant id (device) and the
 * rights, a channel list written as one digit per channel ("1111"); cuConnectToDMS clientid,
 * token; cuSnapPic id, channelno; cuGetBusInfo id, type.
 * Pushes from the DMS: cuDeviceStatus id, status (1 online); cuAlarm type (8 GPS), id, and for
 * GPS speed (knots x 1000), longitude, latitude (degrees); cuSnapPicBak id, channelno, then
 * picture= with the JPEG bytes up to the end of the body.
 * Replies carry status, CFL_Asynch (the request's sequence) and an XML body, see the responses.
 */
public abstract class DHCFLRequest extends IPDU {
	protected String m_strMethod = "POST";
	protected String m_strContentType = null;

	protected abstract String formatBody();

	protected abstract String formatUrl();

	protected abstract void parseBody(String strBody);

	@Override
	public DHHttpStack serialize() {
		DHHttpStack httpStack = new DHHttpStack();
		httpStack.setRequestLine(m_strMethod, formatUrl(), "HTTP/1.1");
		httpStack.setHeadFields("Content-Type", m_strContentType);
		httpStack.setHeadFields("CFL_Asynch", formatCFLAsynch());
		String strBody = formatBody();
		int nLength = strBody.length();
		try {
			// Client sends the packet as GBK, so the length counts its bytes.
			nLength = strBody.getBytes("gbk").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		httpStack.setBody(false, strBody, nLength);
		return httpStack;
	}

	@Override
	public boolean deserialize(DHHttpStack packet) {
		parseCFLAsynch(packet.getHeadWithStr("CFL_Asynch"));
		parseBody(packet.getBody());
		return true;
	}

	/**
	 * The URL of a request without query: the path is the operation name.
	 */
	protected String formatUrl(String strOperation) {
		return String.format("http://%1$s:%2$d/%3$s", m_strDestIp, m_nDestPort, strOperation);
	}
}
