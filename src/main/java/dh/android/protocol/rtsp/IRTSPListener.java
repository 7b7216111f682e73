/*
 * RTSPTransmitter calls one method for each reply, picked by the method it answers, and one when
 * the link drops or returns.
 */
package dh.android.protocol.rtsp;

/**
 * What RTSPTransmitter reports to its session.
 */
public interface IRTSPListener {
	public int onSetup(IDataUnit cmd);

	public int onPlay(IDataUnit cmd);

	public int onTearDown(IDataUnit cmd);

	public int onOptions(IDataUnit cmd);

	public int onDisconnect();

	public int onReconnect();
}
