package com.mm.android.avplaysdk;

import android.view.SurfaceView;

/**
 * Messages of a play view to the screen that shows it.
 */
public interface IViewListener {
	public void onViewMessage(int type, SurfaceView sv, int data);
}
