/* Stand-in for the Google Maps v1 add-on (maps.jar), which no registry serves: the members the app calls, no map tiles. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the centre, zoom, mode and overlays the activity sets; draws a plain background, green for
 * the street map and brown for satellite.
 */
public class MapView extends View {
	private final MapController m_controller = new MapController(this);
	private final List<Overlay> m_overlays = new ArrayList<Overlay>();
	private GeoPoint m_center = new GeoPoint(0, 0);
	private int m_nZoom = 1;
	private boolean m_bSatellite = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
		m_bSatellite = on;
		invalidate();
	}

	public List<Overlay> getOverlays() {
		return m_overlays;
	}

	public MapController getController() {
		return m_controller;
	}

	public GeoPoint getMapCenter() {
		return m_center;
	}

	int setZoom(int zoomLevel) {
		m_nZoom = Math.max(1, Math.min(21, zoomLevel));
		return m_nZoom;
	}

	void setCenter(GeoPoint point) {
		m_center = point;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(m_bSatellite ? Color.rgb(0x6b, 0x5a, 0x3c) : Color.rgb(0xd8, 0xe8, 0xc8));
	}
}
