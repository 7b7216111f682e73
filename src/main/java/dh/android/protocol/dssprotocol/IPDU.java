/*
 * Holds the destination and the CFL_Asynch fields of one message. Subclass constructors put
 * operation and unit, the setters add sequence, session and id, formatCFLAsynch writes the fields
 * out, and parseCFLAsynch merges received fields over them.
 */
package dh.android.protocol.dssprotocol;

import dh.android.protocol.http.DHHttpStack;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One CFL message. Its CFL_Asynch header field carries "key=value" pairs joined by "&":
 * operation, unit, sequence, session and id.
 */
public abstract class IPDU {
	protected String m_strDestIp = "";
	protected int m_nDestPort = 0;
	/**
	 * A LinkedHashMap keeps insertion order, and putting a key again keeps its place, so calling
	 * setSequence later moves nothing.
	 */
	protected Map<String, String> m_mapCFLAsynch = new LinkedHashMap<String, String>();

	public void setDestIp(String strDestIp) {
		m_strDestIp = strDestIp;
	}

	public void setDestPort(int nDestPort) {
		m_nDestPort = nDestPort;
	}

	public void setSequence(String strSequence) {
		m_mapCFLAsynch.put("sequence", strSequence);
	}

	public String getSequence() {
		return m_mapCFLAsynch.get("sequence");
	}

	public void setSession(String strSession) {
		m_mapCFLAsynch.put("session", strSession);
	}

	public String getSession() {
		return m_mapCFLAsynch.get("session");
	}

	public void setId(String strId) {
		m_mapCFLAsynch.put("id", strId);
	}

	protected String formatCFLAsynch() {
		return formatFields(m_mapCFLAsynch);
	}

	protected void parseCFLAsynch(String strCFLAsynch) {
		m_mapCFLAsynch.putAll(parseFields(strCFLAsynch));
	}

	/**
	 * "k1=v1&k2=v2", in the map's order, with no escaping.
	 */
	protected static String formatFields(Map<String, String> mapFields) {
		StringBuffer strFields = new StringBuffer();
		for (Map.Entry<String, String> field : mapFields.entrySet()) {
			// A separator goes only between pairs, so one pair gives "a=1" and an empty map gives
			// "".
			if (strFields.length() > 0) {
				strFields.append('&');
			}
			strFields.append(field.getKey()).append('=').append(field.getValue());
		}
		return strFields.toString();
	}

	/**
	 * Reads "k1=v1&k2=v2"; a pair without "=" is skipped.
	 */
	protected static Map<String, String> parseFields(String strFields) {
		Map<String, String> mapFields = new LinkedHashMap<String, String>();
		for (String strPair : strFields.split("&")) {
			int nEqual = strPair.indexOf('=');
			// nEqual > 0 also drops a pair with an empty key, such as "=x". A value keeps any
			// later "=", so "a=b=c" maps a to "b=c", and for a repeated key the last value wins.
			if (nEqual > 0) {
				mapFields.put(strPair.substring(0, nEqual), strPair.substring(nEqual + 1));
			}
		}
		return mapFields;
	}

	public abstract DHHttpStack serialize();

	public abstract boolean deserialize(DHHttpStack packet);
}
