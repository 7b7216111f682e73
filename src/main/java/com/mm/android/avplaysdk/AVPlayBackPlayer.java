package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.indexer.DataSource;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

/**
 * Plays a recorded stream: inputData queues it in the data source's play-back index, which
 * refuses more once its queue is full, and a thread moves one picture a frame period into the
 * player. Each picture taken tells the data source, whose listener then gives more data.
 */
public class AVPlayBackPlayer extends AVPlayer implements Runnable {
	private static final int FRAME_PERIOD = 200; // ms, five pictures a second

	protected DataSource m_dataSource;
	private Thread m_thread = null;
	private volatile boolean m_bStop = false;
	private volatile boolean m_bPause = false;
	private volatile int m_nSpeed = 0;

	public AVPlayBackPlayer(AVPlaySDK.AV_FILE_HEADER fileHead, IInputDataListener inputDataListener) {
		this(fileHead, new DataSource(inputDataListener));
	}

	protected AVPlayBackPlayer(AVPlaySDK.AV_FILE_HEADER fileHead, DataSource dataSource) {
		m_fileHead = fileHead;
		m_dataSource = dataSource;
	}

	@Override
	public boolean open(int nDelayTime, boolean bPureAudio) {
		return create(AVPlaySDK.AV_STREAM_MODE_PLAY_BACK, DHPlayer.PARSE_MODE_FILE, bPureAudio);
	}

	/**
	 * False when the queue is full and the data was not taken: give it again after the
	 * listener's notifyInputData.
	 */
	@Override
	public boolean inputData(byte[] data, int nOffset, int nLen) {
		return DHPlayer.inputStream(m_dataSource.getIndexer().getIndexer(), data, nOffset, nLen);
	}

	@Override
	public boolean play(IPlayView playView, IPlayListener playListener) {
		if (!super.play(playView, playListener)) {
			return false;
		}
		m_bStop = false;
		m_thread = new Thread(this);
		m_thread.start();
		return true;
	}

	@Override
	public boolean stop() {
		m_bStop = true;
		if (m_thread != null) {
			try {
				m_thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_thread = null;
		}
		return super.stop();
	}

	@Override
	public void close() {
		stop();
		super.close();
		destroySource();
	}

	protected void destroySource() {
		m_dataSource.destroy();
	}

	@Override
	public boolean pause(boolean bPause) {
		m_bPause = bPause;
		return true;
	}

	/**
	 * -1 half, 0 normal, 1 double speed.
	 */
	@Override
	public boolean setPlaySpeed(int nMultiSpeed) {
		m_nSpeed = nMultiSpeed;
		return true;
	}

	/**
	 * Moves the next queued picture into the player; false when none is queued.
	 */
	protected boolean sendFrame() {
		return DHPlayer.sendData(m_hPlayer, m_dataSource.getIndexer().getIndexer(), 0, 0) == DHPlayer.SEND_DATA_NO_ERROR;
	}

	/**
	 * A picture went to the player: its place in the queue is free again.
	 */
	protected void onFrame() {
		m_dataSource.notifyInputData();
	}

	@Override
	public void run() {
		while (!m_bStop) {
			if (!m_bPause && sendFrame()) {
				onFrame();
			}
			try {
				Thread.sleep(m_nSpeed < 0 ? FRAME_PERIOD * 2 : m_nSpeed > 0 ? FRAME_PERIOD / 2 : FRAME_PERIOD);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
