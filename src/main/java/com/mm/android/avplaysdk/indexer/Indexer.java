/*
 * Owns one native index-builder handle: the public constructor builds a play-file index for a
 * path, the protected one a typed index with no path, and destroy frees it.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

/**
 * Owns a native index builder for a file.
 */
public class Indexer {
	protected long m_indexer = 0;

	public Indexer(String strFilePath) {
		m_indexer = DHPlayer.createIndexBuilder(DHPlayer.INDEX_TYPE_PLAYFILE, strFilePath);
	}

	protected Indexer(int nType) {
		m_indexer = DHPlayer.createIndexBuilder(nType, null);
	}

	public long getIndexer() {
		return m_indexer;
	}

	public void destroy() {
		DHPlayer.destroyIndexBuilder(m_indexer);
		m_indexer = 0;
	}
}
