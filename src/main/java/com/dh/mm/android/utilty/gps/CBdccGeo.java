package com.dh.mm.android.utilty.gps;

/**
 * A point on the earth, in degrees, and the great-circle distance between two points.
 */
public class CBdccGeo {
	private static final double EARTH_RADIUS = 6371000; // metres

	private double m_dLat;
	private double m_dLon;

	public CBdccGeo(double lat, double lon) {
		m_dLat = Math.toRadians(lat);
		m_dLon = Math.toRadians(lon);
	}

	/**
	 * Distance in metres (haversine).
	 */
	public static double distance2pt(CBdccGeo a, CBdccGeo b) {
		double sinLat = Math.sin((b.m_dLat - a.m_dLat) / 2);
		double sinLon = Math.sin((b.m_dLon - a.m_dLon) / 2);
		double h = sinLat * sinLat + Math.cos(a.m_dLat) * Math.cos(b.m_dLat) * sinLon * sinLon;
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
