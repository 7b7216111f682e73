package com.mm.android.avplaysdk;

/**
 * A view that shows a handle; play tells it which one, close tells it null.
 */
public interface IPlayView {
	public void setPlayHandle(IPlayHandle hPlayHandle);
}
