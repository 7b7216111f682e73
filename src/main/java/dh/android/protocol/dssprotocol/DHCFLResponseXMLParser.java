package dh.android.protocol.dssprotocol;

import org.xml.sax.Attributes;

import java.util.HashMap;
import java.util.Map;

/**
 * Response whose body is read as key/value pairs: every key of RESPONSE_INFO found anywhere in
 * the body, as an attribute or as the text of an element, is kept in m_mapResponse under its
 * RESPONSE_INFO spelling. A response with no keys only carries its status and CFL_Asynch.
 */
public class DHCFLResponseXMLParser extends DHCFLResponse {
	protected String[] RESPONSE_INFO = new String[0];
	protected Map<String, String> m_mapResponse = new HashMap<String, String>();
	private String m_strKey = null;
	private StringBuffer m_strText = new StringBuffer();

	protected void init() {
		m_mapResponse.clear();
	}

	/**
	 * 0 when the key is missing or not a number.
	 */
	protected int getIntValue(String strKey) {
		int nValue = 0;
		try {
			nValue = Integer.valueOf(m_mapResponse.get(strKey));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return nValue;
	}

	private String findKey(String strName) {
		for (String strKey : RESPONSE_INFO) {
			if (strKey.equalsIgnoreCase(strName)) {
				return strKey;
			}
		}
		return null;
	}

	@Override
	public void onStartDocument() {
	}

	@Override
	public void onEndDocument() {
	}

	@Override
	public void onStartElement(String namespaceURI, String qName, String tagName, Attributes atts) {
		for (int i = 0; i < atts.getLength(); i++) {
			String strKey = findKey(atts.getQName(i));
			if (strKey != null) {
				m_mapResponse.put(strKey, atts.getValue(i));
			}
		}
		m_strKey = findKey(tagName);
		m_strText.setLength(0);
	}

	@Override
	public void onEndElement(String namespaceURI, String qName, String tagName) {
		if (m_strKey != null) {
			m_mapResponse.put(m_strKey, m_strText.toString().trim());
			m_strKey = null;
		}
	}

	@Override
	public void onCharacters(char[] ch, int start, int length) {
		m_strText.append(ch, start, length);
	}
}
