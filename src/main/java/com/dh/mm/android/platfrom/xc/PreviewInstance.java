/*
 * Process-wide holder, created on first use, for one preview SurfaceView and one Player, so
 * separate screens can store and fetch the same surface and player.
 */
package com.dh.mm.android.platfrom.xc;

import android.view.SurfaceView;

import com.dh.mm.android.client.Player;

public class PreviewInstance {
	private static PreviewInstance m_previewInstance = null;
	private SurfaceView tempPreview;
	private Player tempPlayer;
	
	public static PreviewInstance getInstance(){
		// The first call creates the instance; later calls return it.
		if(null == m_previewInstance){
			m_previewInstance = new PreviewInstance();
		}
		return m_previewInstance;
	}
	
	public SurfaceView getTempPreview() {
		return tempPreview;
	}

	public void setTempPreview(SurfaceView tempPreview) {
		this.tempPreview = tempPreview;
	}

	public Player getTempPlayer() {
		return tempPlayer;
	}

	public void setTempPlayer(Player tempPlayer) {
		this.tempPlayer = tempPlayer;
	}
	

	
}
