package com.mm.android.tplayer;

/**
 * Callbacks of a TPTCPClient, all made on its receive thread.
 */
public interface ITPListener {
	/**
	 * The data is buffer[0..nLen). Returns how many bytes at the end were not consumed; they are
	 * delivered again in front of the next data.
	 */
	public int onData(int nConnId, byte[] buffer, int nLen);

	public int onSendDataAck(int nConnId, int nId);

	public int onDisconnect(int nConnId);

	public int onReconnect(int nConnId);
}
