package dh.android.protocol.http;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One HTTP-style text message: a status line ("HTTP/1.1 200 OK") or a request line
 * ("POST http://ip:port/cuPtz HTTP/1.1"), header fields, an empty line and a body of
 * Content-Length chars (one char per byte). parse reads the message at the start of a text;
 * setAckLine, setRequestLine, setHeadFields, setBody and packet build one.
 */
public class DHHttpStack {
	private static final String CRLF = "\r\n";

	private String m_strStartLine = "";
	private String m_strStatusCode = "";
	private String m_strReasonPhrase = "";
	private Map<String, String> m_mapHead = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, String> m_mapOutHead = new LinkedHashMap<String, String>();
	private String m_strBody = "";
	private int m_nBodyLength = -1;
	private boolean m_bIntactHead = false;
	private boolean m_bScrap = false;
	private int m_nLength = 0;

	/**
	 * Starts over on the given text. Returns 0 when it begins with one whole message, or with a
	 * line that is no start line (isScrap, to be skipped); getLength is then the chars it takes.
	 * Returns 1 when more text is needed; with isIntactHead the head is read and getLength is the
	 * length the whole message will have.
	 */
	public int parse(String strText) {
		m_mapHead.clear();
		m_strStatusCode = m_strReasonPhrase = m_strBody = "";
		m_bIntactHead = false;
		m_bScrap = false;
		m_nLength = 0;

		int nLineEnd = strText.indexOf(CRLF);
		if (nLineEnd < 0) {
			return 1;
		}
		String[] startLine = strText.substring(0, nLineEnd).split(" ", 3);
		boolean bStatus = startLine.length > 1 && isVersion(startLine[0]);
		if (!bStatus && !(startLine.length == 3 && isVersion(startLine[2]))) {
			m_bScrap = true;
			m_nLength = nLineEnd + CRLF.length();
			return 0;
		}
		int nHeadEnd = strText.indexOf(CRLF + CRLF);
		if (nHeadEnd < 0) {
			return 1;
		}
		if (bStatus) {
			m_strStatusCode = startLine[1];
			m_strReasonPhrase = startLine.length > 2 ? startLine[2] : "";
		}
		for (String strLine : strText.substring(nLineEnd + CRLF.length(), nHeadEnd).split(CRLF)) {
			int nColon = strLine.indexOf(':');
			if (nColon > 0) {
				m_mapHead.put(strLine.substring(0, nColon).trim(), strLine.substring(nColon + 1).trim());
			}
		}
		m_bIntactHead = true;
		int nBodyLength = 0;
		try {
			nBodyLength = Integer.parseInt(getHeadWithStr("Content-Length"));
		} catch (NumberFormatException e) {
			nBodyLength = 0;
		}
		int nBodyStart = nHeadEnd + 2 * CRLF.length();
		m_nLength = nBodyStart + nBodyLength;
		if (strText.length() < m_nLength) {
			return 1;
		}
		m_strBody = strText.substring(nBodyStart, m_nLength);
		return 0;
	}

	private static boolean isVersion(String strToken) {
		return strToken.matches("[A-Z]+/\\d+\\.\\d+");
	}

	public boolean isIntactHead() {
		return m_bIntactHead;
	}

	public boolean isScrap() {
		return m_bScrap;
	}

	public int getLength() {
		return m_nLength;
	}

	/**
	 * Returns "" for a field the message does not have.
	 */
	public String getHeadWithStr(String strName) {
		String strValue = m_mapHead.get(strName);
		return strValue == null ? "" : strValue;
	}

	/**
	 * "" for a request.
	 */
	public String getStatusCode() {
		return m_strStatusCode;
	}

	public String getReasonPhrase() {
		return m_strReasonPhrase;
	}

	public String getBody() {
		return m_strBody;
	}

	public void setAckLine(String strVersion, String strStatusCode, String strReasonPhrase) {
		m_strStartLine = strVersion + " " + strStatusCode + " " + strReasonPhrase;
	}

	public void setRequestLine(String strMethod, String strUrl, String strVersion) {
		m_strStartLine = strMethod + " " + strUrl + " " + strVersion;
	}

	/**
	 * A null value leaves the field out.
	 */
	public void setHeadFields(String strName, String strValue) {
		if (strValue != null) {
			m_mapOutHead.put(strName, strValue);
		}
	}

	/**
	 * nLength is written as Content-Length. With bAppend the body is added to the one set before.
	 */
	public void setBody(boolean bAppend, String strBody, int nLength) {
		if (bAppend && m_nBodyLength >= 0) {
			m_strBody += strBody;
			m_nBodyLength += nLength;
		} else {
			m_strBody = strBody;
			m_nBodyLength = nLength;
		}
	}

	/**
	 * The whole message; Content-Length only when a body was set.
	 */
	public String packet() {
		StringBuffer strPacket = new StringBuffer(m_strStartLine).append(CRLF);
		for (Map.Entry<String, String> field : m_mapOutHead.entrySet()) {
			strPacket.append(field.getKey()).append(": ").append(field.getValue()).append(CRLF);
		}
		if (m_nBodyLength >= 0) {
			strPacket.append("Content-Length: ").append(m_nBodyLength).append(CRLF);
		}
		strPacket.append(CRLF);
		if (m_nBodyLength >= 0) {
			strPacket.append(m_strBody);
		}
		return strPacket.toString();
	}
}
