/*
 * The TEARDOWN reply; it reads only the status, reason and CSeq.
 */
package dh.android.protocol.rtsp;

public class DHRTSPTearDownResponse extends DHRTSPResponse {
}
