package dh.android.protocol.rtp;

/**
 * What RTPTransmitter reports: each payload (the bytes belong to the receive buffer and are valid
 * during the call only) and the state of the link.
 */
public interface IRTPListener {
	public int onRTPData(RTPPacket.Payload payload);

	public int onDisconnect();

	public int onReconnect();
}
