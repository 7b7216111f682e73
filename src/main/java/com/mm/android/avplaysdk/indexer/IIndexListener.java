package com.mm.android.avplaysdk.indexer;

/**
 * Called by the native index builder for each key frame it finds.
 */
public interface IIndexListener {
	public boolean onAddOneIndex(IndexInfo indexInfo);
}
