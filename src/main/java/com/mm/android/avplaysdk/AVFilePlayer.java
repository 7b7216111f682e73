package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.indexer.FileDataSource;

/**
 * Plays a recorded file: its FileDataSource indexes the pictures and feeds them from the play
 * position on. The file is opened when play starts; a missing one gives AVPLAY_FILE_ERROR.
 * A picture's time comes with it through the source's queue.
 */
public class AVFilePlayer extends AVPlayBackPlayer {
	private FileDataSource m_fileDataSource;
	private boolean m_bStarted = false;
	private int m_nPlayTime = -1;

	public AVFilePlayer(String strFileName) {
		this(new FileDataSource(strFileName));
	}

	private AVFilePlayer(FileDataSource fileDataSource) {
		super(null, fileDataSource);
		m_fileDataSource = fileDataSource;
	}

	@Override
	public boolean play(IPlayView playView, IPlayListener playListener) {
		m_bStarted = m_fileDataSource.start();
		return m_bStarted && super.play(playView, playListener);
	}

	/**
	 * A source that never started has no index to destroy.
	 */
	@Override
	protected void destroySource() {
		if (m_bStarted) {
			super.destroySource();
		}
	}

	@Override
	public boolean stop() {
		m_fileDataSource.stop();
		return super.stop();
	}

	@Override
	protected boolean sendFrame() {
		m_nPlayTime = m_fileDataSource.sendData(m_hPlayer);
		return m_nPlayTime >= 0;
	}

	/**
	 * The listener hears the time of the picture shown and the file's first and last times.
	 */
	@Override
	protected void onFrame() {
		super.onFrame();
		if (m_playListener != null) {
			m_playListener.onPlayPosition(this, m_nPlayTime, m_fileDataSource.getStartTime(), m_fileDataSource.getEndTime());
		}
	}

	/**
	 * Drops what is queued, so the next picture shown is the one at nPlayTime.
	 */
	@Override
	public boolean setPlayPos(int nPlayTime) {
		boolean bRet = m_fileDataSource.setPlayPos(nPlayTime);
		m_fileDataSource.notifyInputData();
		return bRet;
	}
}
