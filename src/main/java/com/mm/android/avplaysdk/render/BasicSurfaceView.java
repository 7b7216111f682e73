package com.mm.android.avplaysdk.render;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;

/**
 * Plain view a player shows its stream on, for Android 2.1 (API 7). The stand-in player
 * draws nothing on it; snapshots come from the stream itself.
 */
public class BasicSurfaceView extends SurfaceView implements IPlayView {
	private IPlayHandle m_hPlayHandle = null;

	public BasicSurfaceView(Context context) {
		super(context);
	}

	public BasicSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The stand-in sends the listener no messages.
	 */
	public void init(IViewListener viewListener) {
	}

	public void uninit() {
		m_hPlayHandle = null;
	}

	@Override
	public void setPlayHandle(IPlayHandle hPlayHandle) {
		m_hPlayHandle = hPlayHandle;
	}

	public void enableRender(boolean bRender) {
		AVPlaySDK.enableRender(m_hPlayHandle, bRender);
	}

	public boolean snapPicture(String strFileName, int nQuality) {
		return AVPlaySDK.snapPicture(m_hPlayHandle, strFileName, nQuality);
	}
}
