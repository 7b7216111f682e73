/*
 * Keeps one error code for the whole process; put overwrites it and get reads it.
 */
package com.mm.android.avplaysdk;

/**
 * The SDK's most recent error.
 */
public class AVErrorCenter {
	private static volatile int s_nError = AVPlaySDK.AVPLAY_OK;

	public static void put(int nError) {
		s_nError = nError;
	}

	public static int get() {
		return s_nError;
	}
}
