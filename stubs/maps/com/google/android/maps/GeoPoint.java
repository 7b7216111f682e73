/* Stand-in for the Google Maps v1 add-on (maps.jar), which no registry serves: the members the app calls, no map tiles. */
package com.google.android.maps;

/**
 * A position in microdegrees.
 */
public class GeoPoint {
	private final int m_nLatitudeE6;
	private final int m_nLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		m_nLatitudeE6 = latitudeE6;
		m_nLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return m_nLatitudeE6;
	}

	public int getLongitudeE6() {
		return m_nLongitudeE6;
	}
}
