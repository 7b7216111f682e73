package com.mm.android.tplayer;

/**
 * A flag used together with the object's own monitor: the waker sets bSet, then notifies while it
 * holds the monitor, so a woken waiter can tell a signal from a time-out.
 */
public class Event {
	public boolean bSet;

	public Event(boolean bInitialState) {
		bSet = bInitialState;
	}

	public void setEvent() {
		bSet = true;
	}

	public void resetEvent() {
		bSet = false;
	}
}
