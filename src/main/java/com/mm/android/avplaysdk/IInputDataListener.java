package com.mm.android.avplaysdk;

/**
 * Told when a play-back stream takes data again after inputData refused it.
 */
public interface IInputDataListener {
	public void notifyInputData();
}
