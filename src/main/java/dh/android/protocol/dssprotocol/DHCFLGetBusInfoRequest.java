/*
 * Builds the cuGetBusInfo request. The body is the id and then the type, e.g. device id 5 with
 * type 2 gives "id=5&type=2". parseBody reads nothing.
 */
package dh.android.protocol.dssprotocol;

/**
 * Asks for the records of a bus: type 1 drivers, 2 crew, 3 car.
 */
public class DHCFLGetBusInfoRequest extends DHCFLRequest {
	private String m_strDeviceID = null;
	private int m_nType = 0;

	public DHCFLGetBusInfoRequest() {
		m_mapCFLAsynch.put("operation", "cuGetBusInfo");
		m_mapCFLAsynch.put("unit", "OP_CLIENT");
	}

	public void setDeviceID(String strDeviceID) {
		m_strDeviceID = strDeviceID;
	}

	public void setType(int nType) {
		m_nType = nType;
	}

	@Override
	protected String formatBody() {
		// An unset device id is written as "id=null" and an unset type as 0.
		return String.format("id=%1$s&type=%2$d", m_strDeviceID, m_nType);
	}

	@Override
	protected String formatUrl() {
		return formatUrl("cuGetBusInfo");
	}

	@Override
	protected void parseBody(String strBody) {
	}
}
