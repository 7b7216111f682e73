/*
 * Builds the GET request that downloads a file. The constructor fixes the method, the content type
 * and the "cuGetFile" operation entries. The setters supply the user id, type and file name, and
 * formatUrl puts them into the query string. The body is a fixed placeholder and parseBody ignores
 * the reply.
 */
package dh.android.protocol.dssprotocol;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 请求类，获取文件<br>
 * 使用GET方法获取文件，URL参数如下：<br>
 ** id      为用户ID;<br>
 ** type    为文件类型;<br>
 ** filename为文件名;<br>
 */
public class DHCFLGetFileRequest extends DHCFLRequest {
	private int m_nUserId;
	private byte m_type;
	private String m_strName;
	
	public DHCFLGetFileRequest() {
		m_nUserId = 0;
		m_type = 0;
		m_strName = null;
		m_strMethod = "GET";
		m_strContentType = "application/octet-stream";
		m_mapCFLAsynch.put("operation", "cuGetFile");		
		m_mapCFLAsynch.put("unit", "OP_CLIENT");	
	}

	public void setUserId(int nUserId) {
		this.m_nUserId = nUserId;
	}

	public void setType(byte type) {
		this.m_type = type;
	}
	
	public void setName(String strName) {
		this.m_strName = strName;
	}

	@Override
	protected String formatBody() {
		return "useless=";
	}
	
	@Override
	protected String formatUrl() {
		// If GBK is unsupported, the name is sent unencoded. setName must be called first, because
		// URLEncoder.encode fails on a null name.
		String strName = m_strName;
		try {
			// GBK, as the messages themselves
			strName = URLEncoder.encode(m_strName, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return String.format("http://%1$s:%2$d/%3$s?id=%4$d&type=%5$d&filename=%6$s",
								m_strDestIp, m_nDestPort, "cuGetFile", 
								m_nUserId, m_type, strName);
	}

	@Override
	protected void parseBody(String strBody) {}
}
