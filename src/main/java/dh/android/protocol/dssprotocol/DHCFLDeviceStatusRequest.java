/*
 * Reads the cuDeviceStatus push into a device id and a status; formatBody writes the same two
 * fields back, id first and then status.
 */
package dh.android.protocol.dssprotocol;

import java.util.Map;

/**
 * Push from the DMS: a device went on or off line (status 1 is online).
 */
public class DHCFLDeviceStatusRequest extends DHCFLRequest {
	private String m_strDeviceID = null;
	private int m_nDeviceStatus = 0;

	public DHCFLDeviceStatusRequest() {
		m_mapCFLAsynch.put("operation", "cuDeviceStatus");
	}

	public String getDeviceID() {
		return m_strDeviceID;
	}

	public int getDeviceStatus() {
		return m_nDeviceStatus;
	}

	@Override
	protected String formatBody() {
		return String.format("id=%1$s&status=%2$d", m_strDeviceID, m_nDeviceStatus);
	}

	@Override
	protected String formatUrl() {
		return formatUrl("cuDeviceStatus");
	}

	@Override
	protected void parseBody(String strBody) {
		Map<String, String> mapFields = parseFields(strBody);
		m_strDeviceID = mapFields.get("id");
		try {
			// A missing or non-numeric status throws NumberFormatException. It is caught, so the
			// status keeps its earlier value, which is 0 for a new object.
			m_nDeviceStatus = Integer.parseInt(mapFields.get("status"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
