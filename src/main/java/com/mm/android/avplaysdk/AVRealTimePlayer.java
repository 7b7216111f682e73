package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

/**
 * Plays a live stream fed through inputData; a file header, when given, goes in first.
 */
public class AVRealTimePlayer extends AVPlayer {
	public AVRealTimePlayer(AVPlaySDK.AV_FILE_HEADER fileHead) {
		m_fileHead = fileHead;
	}

	@Override
	public boolean open(int nDelayTime, boolean bPureAudio) {
		return create(AVPlaySDK.AV_STREAM_MODE_REAL_TIME, DHPlayer.PARSE_MODE_STREAM, bPureAudio);
	}
}
