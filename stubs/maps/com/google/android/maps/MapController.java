/* Stand-in for the Google Maps v1 add-on (maps.jar), which no registry serves: the members the app calls, no map tiles. */
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {
	private final MapView m_mapView;

	MapController(MapView mapView) {
		m_mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return m_mapView.setZoom(zoomLevel);
	}

	public void animateTo(GeoPoint point) {
		m_mapView.setCenter(point);
	}
}
