package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;
import com.mm.android.avplaysdk.render.AudioRender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A native player behind an IPlayHandle. Subclasses create it in open and say where its data
 * comes from.
 */
public abstract class AVPlayer implements IPlayHandle {
	protected long m_hPlayer = 0;
	protected AVPlaySDK.AV_FILE_HEADER m_fileHead = null;
	protected IPlayView m_playView = null;
	protected IPlayListener m_playListener = null;
	private AudioRender m_audioRender = new AudioRender();

	/**
	 * Maps the native start-up result to the SDK's error codes.
	 */
	public static int startup(String strAppPath) {
		switch (DHPlayer.startup(strAppPath)) {
		case DHPlayer.INIT_ERR_OK:
			return AVPlaySDK.AVPLAY_OK;
		case DHPlayer.INIT_ERR_DECODER:
			return AVPlaySDK.AVPLAY_DECODER_INIT_FAILED;
		case DHPlayer.INIT_ERR_PLAYBACK:
			return AVPlaySDK.AVPLAY_PLAYBACK_INIT_FAILED;
		default:
			return AVPlaySDK.AVPLAY_ERROR;
		}
	}

	public static boolean cleanup() {
		return DHPlayer.cleanup();
	}

	public abstract boolean open(int nDelayTime, boolean bPureAudio);

	/**
	 * Creates the native player; a file header, when given, goes in first.
	 */
	protected boolean create(int nStreamMode, int nParseMode, boolean bPureAudio) {
		m_hPlayer = DHPlayer.createPlayer(nStreamMode, nParseMode, bPureAudio);
		if (m_hPlayer == 0) {
			return false;
		}
		return m_fileHead == null || inputData(m_fileHead.fileHeadBuf, m_fileHead.nOffset, m_fileHead.nHeadLen);
	}

	public void close() {
		if (m_playView != null) {
			m_playView.setPlayHandle(null);
			m_playView = null;
		}
		closeAudio();
		DHPlayer.destroyPlayer(m_hPlayer);
		m_hPlayer = 0;
	}

	public boolean play(IPlayView playView, IPlayListener playListener) {
		if (!DHPlayer.play(m_hPlayer, System.identityHashCode(playView))) {
			return false;
		}
		m_playView = playView;
		m_playListener = playListener;
		if (playView != null) {
			playView.setPlayHandle(this);
		}
		return true;
	}

	public boolean stop() {
		return DHPlayer.stop(m_hPlayer);
	}

	public boolean inputData(byte[] data, int nOffset, int nLen) {
		return DHPlayer.inputData(m_hPlayer, data, nOffset, nLen) >= 0;
	}

	public boolean setPlayPos(int nPlayTime) {
		return false;
	}

	public boolean pause(boolean bPause) {
		return false;
	}

	public boolean setPlaySpeed(int nMultiSpeed) {
		return false;
	}

	/**
	 * Writes the last picture of the stream as it came (a JPEG), making its folder when needed;
	 * nQuality has nothing to re-encode. AVPLAY_SNAP_FAILED when there is none yet or the file
	 * can't be written.
	 */
	public boolean snapPicture(String strFileName, int nQuality) {
		int[] param = new int[2];
		byte[] picture = new byte[0];
		int nLen;
		while ((nLen = DHPlayer.decodeOneVideoFrame(m_hPlayer, picture, param, false)) > picture.length) {
			picture = new byte[nLen];
		}
		if (nLen <= 0) {
			AVErrorCenter.put(AVPlaySDK.AVPLAY_SNAP_FAILED);
			return false;
		}
		try {
			File file = new File(strFileName);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file);
			out.write(picture, 0, nLen);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			AVErrorCenter.put(AVPlaySDK.AVPLAY_SNAP_FAILED);
			return false;
		}
	}

	/**
	 * Mono 16-bit PCM at 8000 Hz, the talk-back format.
	 */
	public boolean openAudio() {
		return m_audioRender.playSound(1, 16, 8000) && DHPlayer.playSound(m_hPlayer);
	}

	public boolean closeAudio() {
		m_audioRender.stopSound();
		return DHPlayer.stopSound(m_hPlayer);
	}

	public short getAudioVolume() {
		return m_audioRender.getVolume();
	}

	public boolean setAudioVolume(short nVolume) {
		return m_audioRender.setVolume(nVolume);
	}

	/**
	 * The stand-in library draws nothing, so there is no drawing to switch on or off.
	 */
	public void enableRender(boolean bRender) {
	}
}
