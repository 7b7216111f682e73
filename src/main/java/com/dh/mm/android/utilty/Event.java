package com.dh.mm.android.utilty;

/**
 * The application's name for the transport layer's event.
 */
public class Event extends com.mm.android.tplayer.Event {
	public Event(boolean bInitialState) {
		super(bInitialState);
	}
}
