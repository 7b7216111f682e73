package dh.android.protocol.rtsp;

/**
 * Receives each reply DHRTSPParser reads; the command is reused for the next reply.
 */
public interface IRTSPCommandListener {
	public int onRtspCommand(RTSPCommand cmd);
}
