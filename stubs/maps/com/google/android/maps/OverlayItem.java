/* Stand-in for the Google Maps v1 add-on (maps.jar), which no registry serves: the members the app calls, no map tiles. */
package com.google.android.maps;

/**
 * A marker: where, and its title and text.
 */
public class OverlayItem {
	private final GeoPoint m_point;
	private final String m_strTitle;
	private final String m_strSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		m_point = point;
		m_strTitle = title;
		m_strSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return m_point;
	}

	public String getTitle() {
		return m_strTitle;
	}

	public String getSnippet() {
		return m_strSnippet;
	}
}
