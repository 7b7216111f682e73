package com.dh.mm.android.client;

import com.mm.android.tplayer.Event;

import dh.android.protocol.dssprotocol.IPDU;

/**
 * One request waiting for its reply: onOperation stores the reply's PDU and sets the event.
 */
class RequestResponseItem {
	Event event;
	long sequence;
	int ret;
	IPDU pdu;

	RequestResponseItem(Event event, long sequence) {
		this.event = event;
		this.sequence = sequence;
	}
}
