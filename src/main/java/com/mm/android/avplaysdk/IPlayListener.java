/*
 * Callbacks made about one handle; AVFilePlayer calls onPlayPosition after each picture with the
 * current, first and last times.
 */
package com.mm.android.avplaysdk;

/**
 * Play events of a handle.
 */
public interface IPlayListener {
	public int onPlayPosition(IPlayHandle hPlayHandle, int nPlayTime, int nStartTime, int nEndTime);

	public int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth, int nHeight);

	public int onLostFrame(IPlayHandle hPlayHandle);

	public int onNotSupportStream(IPlayHandle hPlayHandle);
}
