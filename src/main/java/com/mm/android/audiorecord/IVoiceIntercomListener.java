package com.mm.android.audiorecord;

/**
 * Receives the talk-back audio, encoded as asked, one block at a time.
 */
public interface IVoiceIntercomListener {
	public void onVoiceData(byte[] data, int nLen);
}
