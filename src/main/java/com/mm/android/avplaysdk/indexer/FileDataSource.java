/*
 * Plays a recorded file in two passes on one worker thread. start opens the file and starts the
 * thread, which first feeds the whole file to an I-frame index builder, then re-reads it one
 * indexed segment at a time into the playback indexer inherited from DataSource. The player side
 * pulls pictures with sendData, which pairs each with a time that was queued in m_listTime as its
 * segment was read. Seeks reach the worker through m_seekTime, and m_inputDataEvent is the monitor
 * the worker waits on while the playback indexer is full or every segment is queued;
 * notifyInputData or stop wake it.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class FileDataSource extends DataSource implements Runnable {
	private Thread m_fileThread = null;
	private volatile boolean m_bStop = false;
	private String m_strFilePath = null;
	private RandomAccessFile m_fileInput = null;
	private PlayFileIndex m_indexIFrame = null; // Just for recording iframe
	private byte[] m_data = new byte[4 * 1024];
	private byte[] m_inputDataEvent = new byte[1];
	
	private int m_nStartTime = 0;
	private int m_nEndTime = 0;
	private AtomicInteger m_seekTime = new AtomicInteger(-1); // the time a seek asked for, -1 for none
	private LinkedList<Integer> m_listTime = new LinkedList<Integer>(); // times of the queued segments, oldest first
	
	public FileDataSource(String strFilePath) {
		m_strFilePath = strFilePath;
	}
	
	public boolean start() {
		m_bStop = false;
		m_seekTime.set(-1);
		
		try {
			m_fileInput = new RandomAccessFile(m_strFilePath, "r");
		} catch (FileNotFoundException e) {
			AVErrorCenter.put(-7);
			e.printStackTrace();
			return false;
		}
		
		m_indexIFrame = new PlayFileIndex(m_strFilePath);
		
		m_fileThread = new Thread(this);
		m_fileThread.start();
		return true;	
	}
	
	public boolean stop() {
		// The flag is volatile and checked at every loop top. The notify wakes a worker blocked on
		// m_inputDataEvent so that join can return, and the file is closed only after the worker
		// has finished reading it.
		m_bStop = true;
		
		if (m_fileThread == null) {
			return false;
		}
		
		try {
			synchronized(m_inputDataEvent) {
				m_inputDataEvent.notify();
			}
			m_fileThread.join();
			m_fileInput.close();
			clearQueue();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		m_fileThread = null;
		m_indexIFrame.cleanAll();
		
		return true;
	}
	
	@Override
	public void destroy() {		
		m_indexIFrame.destroy();
		
		super.destroy();
	}
	
	@Override
	public void run() {
		// 首先按I帧生成一次索引
		createIndex();
		// 初始化时间起始和结束时间
		m_nStartTime = m_indexIFrame.getStartTime();
		m_nEndTime = m_indexIFrame.getEndTime();
		// 按照索引重新读出数据后输出
		inputStream();
	}
	
	/**
	 * Reads the file in 4 KB chunks to its end and hands each chunk to the I-frame builder, which
	 * reports entries back through PlayFileIndex.onAddOneIndex; an IOException ends the pass
	 * early.
	 */
	private void createIndex() {
		while (true) {
			if (m_bStop) {
				break;
			}
		
			int nReadLen = 0;
			
			try {
				nReadLen = m_fileInput.read(m_data);				
				if (nReadLen != -1) {
					// Retry until the index builder accepts the data.
					while (!DHPlayer.inputStream(m_indexIFrame.getIndexer(), m_data, 0, nReadLen)) {
						Thread.sleep(10);
					}
				} else { //Read file end.
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void inputStream() {
		IndexInfo startIndexInfo = null;
		IndexInfo endIndexInfo = null;
		long nFileLength = 0;
		try {
			m_fileInput.seek(0);
			nFileLength = m_fileInput.length();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// getOneIndex advances the shared cursor, so each call yields the next I-frame entry and
		// returns null once the list is passed.
		startIndexInfo = m_indexIFrame.getOneIndex();
		
		while(true) {			
			if(m_bStop) break;	
			
			// A seek drops what is queued and goes on from the segment that holds its time.
			int nSeekTime = m_seekTime.getAndSet(-1);
			if (nSeekTime >= 0) {
				clearQueue();
				m_indexIFrame.setPlayPos(nSeekTime);
				startIndexInfo = m_indexIFrame.getOneIndex();
			}
			
			if (startIndexInfo == null) {
				// All is queued: wait for a seek or stop.
				synchronized(m_inputDataEvent) {
					try {
						if (!m_bStop && m_seekTime.get() < 0) {
							m_inputDataEvent.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				continue;
			}
			
			// The next entry marks where this segment ends, and null means the segment runs to end
			// of file. With entries at byte 0 and 10000, the segment is 10000 bytes, sent as 4096,
			// 4096 and 1808.
			endIndexInfo = m_indexIFrame.getOneIndex();
			synchronized (m_listTime) {
				m_listTime.add(startIndexInfo.nDateTime);
			}
			long nTotalInputLength;
			if (endIndexInfo == null) {
				nTotalInputLength = nFileLength - startIndexInfo.nFilePos;
			} else {
				nTotalInputLength = endIndexInfo.nFilePos - startIndexInfo.nFilePos;
			}
			
			int nAlreadInputLen = 0;
			int nReadLen = 0;			
			try {
				m_fileInput.seek(startIndexInfo.nFilePos);
				while(true) {
					if(m_bStop || (nAlreadInputLen >= nTotalInputLength)) break;

					int nLength;
					if (nTotalInputLength - nAlreadInputLen < m_data.length) {
						nLength = (int)(nTotalInputLength - nAlreadInputLen);
					} else {
						nLength = m_data.length;
					}
					
					nReadLen = m_fileInput.read(m_data, 0, nLength); 
					
					// When the playback indexer refuses data, the thread sleeps until
					// notifyInputData or stop signals m_inputDataEvent, then offers it again.
					while (!m_bStop && !DHPlayer.inputStream(m_indexPlay.getIndexer(), m_data, 0, nReadLen)) {
						synchronized(m_inputDataEvent)
						{	
							try {
							if (!m_bStop) {
								m_inputDataEvent.wait();
							}
							} catch (InterruptedException e) {							
								e.printStackTrace();
							}
						}
					}
					nAlreadInputLen += nReadLen;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// The end entry becomes the next start, so segments are contiguous and each byte after
			// the first entry is sent once per pass.
			startIndexInfo = endIndexInfo;
		}
	} 

	@Override
	public void notifyInputData() {
		synchronized(m_inputDataEvent) {
			m_inputDataEvent.notify();
		}
	}
	
	public int getStartTime() {
		return m_nStartTime;
	}
	
	public int getEndTime() {
		return m_nEndTime;
	}
	
	/**
	 * Drops what is queued; the reader moves its cursor to the segment that holds nPlayTime.
	 */
	public boolean setPlayPos(int nPlayTime) {
		clearQueue();
		m_seekTime.set(nPlayTime);
		return true;
	}
	
	/**
	 * Moves the next queued picture into the player: its time, or -1 when none is queued.
	 */
	public int sendData(long hPlayer) {
		synchronized (m_listTime) {
			// The time is polled only when the native send reports SEND_DATA_NO_ERROR. Holding
			// m_listTime keeps clearQueue from emptying the lists between the send and the poll.
			if (DHPlayer.sendData(hPlayer, m_indexPlay.getIndexer(), 0, 0) != DHPlayer.SEND_DATA_NO_ERROR || m_listTime.isEmpty()) {
				return -1;
			}
			return m_listTime.poll();
		}
	}
	
	private void clearQueue() {
		synchronized (m_listTime) {
			// Clears the native list and the time list under one lock, so sendData never sees one
			// cleared without the other.
			DHPlayer.clearIndexList(m_indexPlay.getIndexer());
			m_listTime.clear();
		}
	}
}
