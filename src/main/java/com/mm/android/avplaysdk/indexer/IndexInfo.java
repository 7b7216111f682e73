package com.mm.android.avplaysdk.indexer;

/**
 * One key frame of a file: where it starts and its time. The native index builder fills it in.
 */
public class IndexInfo {
	public long nFilePos = 0;
	public int nDateTime = 0;
}
