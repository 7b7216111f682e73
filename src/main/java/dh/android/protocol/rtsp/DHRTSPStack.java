package dh.android.protocol.rtsp;

import dh.android.protocol.http.DHHttpStack;

/**
 * One RTSP message. RTSP has HTTP's text shape ("RTSP/1.0 200 OK", header fields, Content-Length
 * body), so the HTTP stack reads and builds it.
 */
public class DHRTSPStack extends DHHttpStack {
	/**
	 * -1 for a missing or non-numeric field.
	 */
	public int getHeadWithInt(String strName) {
		try {
			return Integer.parseInt(getHeadWithStr(strName));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
