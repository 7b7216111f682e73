package dh.android.protocol.dssprotocol;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Grant of a device: token, deviceip and deviceport as elements, and the DMS that serve it as
 * &lt;dms ip="..." port="..."/&gt; elements, in the server's order.
 */
public class DHCFLDeviceGrantResponse extends DHCFLResponseXMLParser {
	public static class DMS_INFO {
		public String strIP;
		public int nPort;
	}

	private List<DMS_INFO> m_lstDMSInfo = new ArrayList<DMS_INFO>();

	public DHCFLDeviceGrantResponse() {
		init();
	}

	public List<DMS_INFO> getDMSInfo() {
		return m_lstDMSInfo;
	}

	/**
	 * The first DMS of the reply, null when there is none.
	 */
	public String getDMSIP() {
		return m_lstDMSInfo.isEmpty() ? null : m_lstDMSInfo.get(0).strIP;
	}

	public int getDMSPort() {
		return m_lstDMSInfo.isEmpty() ? 0 : m_lstDMSInfo.get(0).nPort;
	}

	public int getToken() {
		return getIntValue(RESPONSE_INFO[0]);
	}

	public String getDeviceIP() {
		return m_mapResponse.get(RESPONSE_INFO[1]);
	}

	public int getDevicePort() {
		return getIntValue(RESPONSE_INFO[2]);
	}

	@Override
	protected void init() {
		RESPONSE_INFO = new String[] { "token", "deviceip", "deviceport" };
		super.init();
	}

	@Override
	public void onStartElement(String namespaceURI, String qName, String tagName, Attributes atts) {
		if ("dms".equalsIgnoreCase(tagName)) {
			DMS_INFO info = new DMS_INFO();
			info.strIP = atts.getValue("ip");
			try {
				info.nPort = Integer.valueOf(atts.getValue("port"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			m_lstDMSInfo.add(info);
		}
		super.onStartElement(namespaceURI, qName, tagName, atts);
	}
}
