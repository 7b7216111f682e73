package dh.android.protocol.rtsp;

/**
 * OPTIONS, sent to keep the connection alive.
 */
public class DHRTSPOptionsRequest extends DHRTSPRequest {
	public DHRTSPOptionsRequest() {
		super("OPTIONS");
	}
}
