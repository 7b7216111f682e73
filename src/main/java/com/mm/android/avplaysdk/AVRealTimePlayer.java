package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

/**
 * Plays a live stream fed through inputData; a file header, when given, goes in first.
 */
public class AVRealTimePlayer extends AVPlayer {
	private AVPlaySDK.AV_FILE_HEADER m_fileHead;

	public AVRealTimePlayer(AVPlaySDK.AV_FILE_HEADER fileHead) {
		m_fileHead = fileHead;
	}

	@Override
	public boolean open(int nDelayTime, boolean bPureAudio) {
		m_hPlayer = DHPlayer.createPlayer(AVPlaySDK.AV_STREAM_MODE_REAL_TIME, DHPlayer.PARSE_MODE_STREAM, bPureAudio);
		if (m_hPlayer == 0) {
			return false;
		}
		return m_fileHead == null || inputData(m_fileHead.fileHeadBuf, m_fileHead.nOffset, m_fileHead.nHeadLen);
	}
}
