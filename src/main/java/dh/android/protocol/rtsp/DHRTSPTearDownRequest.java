/*
 * The TEARDOWN request; it sends only the base fields.
 */
package dh.android.protocol.rtsp;

public class DHRTSPTearDownRequest extends DHRTSPRequest {
	public DHRTSPTearDownRequest() {
		super("TEARDOWN");
	}
}
