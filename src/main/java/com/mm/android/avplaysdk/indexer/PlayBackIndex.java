package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

/**
 * The queue of pictures waiting to be played back.
 */
public class PlayBackIndex extends Indexer {
	public PlayBackIndex() {
		super(DHPlayer.INDEX_TYPE_PLAYBACK);
	}
}
