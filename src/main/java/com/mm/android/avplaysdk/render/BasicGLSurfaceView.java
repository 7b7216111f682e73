package com.mm.android.avplaysdk.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL view a player shows its stream on. The stand-in player decodes nothing, so the renderer
 * only clears the view; snapshots come from the stream itself.
 */
public class BasicGLSurfaceView extends GLSurfaceView implements IPlayView, GLSurfaceView.Renderer {
	private IPlayHandle m_hPlayHandle = null;

	public BasicGLSurfaceView(Context context) {
		super(context);
	}

	public BasicGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts the renderer; the stand-in sends the listener no messages.
	 */
	public void init(IViewListener viewListener) {
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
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

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int nWidth, int nHeight) {
		gl.glViewport(0, 0, nWidth, nHeight);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}
}
