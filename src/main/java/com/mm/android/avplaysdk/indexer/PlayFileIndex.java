/*
 * Collects the I-frame entries that the native builder reports for a file, in arrival order, and
 * hands them out one at a time through a cursor that setPlayPos can move; only the cursor is
 * guarded by m_indexPosLock.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.util.ArrayList;

public class PlayFileIndex extends Indexer implements IIndexListener {
	
	private ArrayList<IndexInfo> m_listIndexInfo = null; 
	private int m_nIndexPos = 0; 
	private byte[] m_indexPosLock = new byte[0];
	
	public PlayFileIndex(String strFilePath) {
		super(strFilePath);
		m_listIndexInfo = new ArrayList<IndexInfo>();
		DHPlayer.setIndexListener(m_indexer, this);		
	}

	// The number of IndexInfo in m_listIndexInfo is the number of I frame.
	@Override
	public boolean onAddOneIndex(IndexInfo indexInfo) {
		return m_listIndexInfo.add(indexInfo);
	}
	
	public IndexInfo getOneIndex() {
		IndexInfo indexInfo = null;
		synchronized (m_indexPosLock) {
			if (m_nIndexPos < m_listIndexInfo.size()) {
				indexInfo = m_listIndexInfo.get(m_nIndexPos);
			}	
			// The cursor advances even past the end, so every later call returns null until
			// setPlayPos resets it.
			m_nIndexPos++;
		}
		return indexInfo;
	}
	
	public int getIndexCount() {
		return m_listIndexInfo.size();
	}
	
	public void cleanAll() {
		m_listIndexInfo.clear();
	}
	
	public int getStartTime() {
		if (m_listIndexInfo.size() == 0) {
			return 0;
		}
		
		IndexInfo startTimeInfo = m_listIndexInfo.get(0);
		return startTimeInfo.nDateTime;
	}
	
	public int getEndTime() {
		int nListSize = m_listIndexInfo.size();
		if (nListSize == 0) {
			return 0;
		}
		
		IndexInfo endTimeInfo = m_listIndexInfo.get(nListSize - 1);
		return endTimeInfo.nDateTime;
	}
	
	public boolean setPlayPos(int nPlayTime) {
		int nListSize = m_listIndexInfo.size();
		if (nPlayTime <= getStartTime()) {
			synchronized (m_indexPosLock) {
				m_nIndexPos = 0;
			}
		}
		
		if (nPlayTime >= getEndTime()) {
			synchronized (m_indexPosLock) {
				m_nIndexPos = Math.max(nListSize - 1, 0);
			}
		}
		
		// The last matching pair wins. With times 100, 200 and 300: 250 sets 1; 200 matches pairs
		// 0 and 1, giving 1; 300 gives 1, replacing the 2 set above; 50 keeps the 0.
		for (int i = 0; i < nListSize - 1; i++) {
			IndexInfo firstIndex = m_listIndexInfo.get(i);
			IndexInfo secondIndex = m_listIndexInfo.get(i + 1);
			if ((nPlayTime >= firstIndex.nDateTime &&
					nPlayTime <= secondIndex.nDateTime)) {
				synchronized (m_indexPosLock) {
					m_nIndexPos = i;
				}
			}
		}
		
		return true;
	}
}
