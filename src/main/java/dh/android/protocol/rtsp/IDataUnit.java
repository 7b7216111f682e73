package dh.android.protocol.rtsp;

/**
 * One RTSP request or reply.
 */
public interface IDataUnit {
	public DHRTSPStack serialize();

	public boolean deserialize(DHRTSPStack dhPacket);
}
