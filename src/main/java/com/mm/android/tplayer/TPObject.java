package com.mm.android.tplayer;

/**
 * Global start and clean-up of the transport layer. Every TPTCPClient runs on plain Java sockets
 * with a receive thread of its own, so there is no shared engine to start.
 */
public class TPObject {
	/**
	 * @return 0 on success
	 */
	public static int startup(int nEngineCount) {
		return 0;
	}

	public static int cleanup() {
		return 0;
	}
}
