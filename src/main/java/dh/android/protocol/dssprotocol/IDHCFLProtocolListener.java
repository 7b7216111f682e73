package dh.android.protocol.dssprotocol;

/**
 * Receives what DHCFLProtocolParser takes out of the stream.
 */
public interface IDHCFLProtocolListener {
	/**
	 * The operation is reused for the next message; only its PDU may be kept.
	 */
	public int onOperation(Operation operation);

	public int onParseProgress(int nCurDataLen, int nTotalDataLen);
}
