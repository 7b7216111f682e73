package dh.android.protocol.dssprotocol;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Push from the DMS with the picture a cuSnapPic asked for: id and channelno, then "picture="
 * followed by the JPEG bytes up to the end of the body.
 */
public class DHCFLSnapPicDataRequest extends DHCFLRequest {
	private static final String STR_PICTURE = "&picture=";

	private String m_strDeviceID = null;
	private int m_nChannel = 0;
	private byte[] m_picture = new byte[0];

	public DHCFLSnapPicDataRequest() {
		m_mapCFLAsynch.put("operation", "cuSnapPicBak");
	}

	public String getDeviceID() {
		return m_strDeviceID;
	}

	public int getChannel() {
		return m_nChannel;
	}

	public ByteBuffer getPictureData() {
		return ByteBuffer.wrap(m_picture);
	}

	@Override
	protected String formatBody() {
		try {
			return String.format("id=%1$s&channelno=%2$d", m_strDeviceID, m_nChannel) + STR_PICTURE
					+ new String(m_picture, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected String formatUrl() {
		return formatUrl("cuSnapPicBak");
	}

	/**
	 * The body holds one char per byte, so ISO-8859-1 gives the picture's bytes back.
	 */
	@Override
	protected void parseBody(String strBody) {
		int nPicture = strBody.indexOf(STR_PICTURE);
		if (nPicture < 0) {
			nPicture = strBody.length();
		}
		Map<String, String> mapFields = parseFields(strBody.substring(0, nPicture));
		m_strDeviceID = mapFields.get("id");
		try {
			m_nChannel = Integer.parseInt(mapFields.get("channelno"));
			if (nPicture < strBody.length()) {
				m_picture = strBody.substring(nPicture + STR_PICTURE.length()).getBytes("ISO-8859-1");
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
