/*
 * The PLAY reply; it reads only the status, reason and CSeq.
 */
package dh.android.protocol.rtsp;

public class DHRTSPPlayResponse extends DHRTSPResponse {
}
