/*
 * Wraps a PlayBackIndex built at construction and shared with subclasses through m_indexPlay, and
 * forwards input-data notices to the listener passed in, if any; destroy releases that index.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.IInputDataListener;

public class DataSource {
	protected PlayBackIndex m_indexPlay = null;  // Means DataSource is playback.
	private IInputDataListener m_inputDataListener = null;
	
	public DataSource() {
		init();
	}
	
	public DataSource(IInputDataListener inputDataListener) {
		m_inputDataListener = inputDataListener;
		init();
	}
	
	public PlayBackIndex getIndexer() {
		return m_indexPlay;
	}
	
	public void destroy() {
		m_indexPlay.destroy();
	}
	
	public void notifyInputData() {
		m_inputDataListener.notifyInputData();
	}
	
	private void init() {
		m_indexPlay = new PlayBackIndex();
	}
}
