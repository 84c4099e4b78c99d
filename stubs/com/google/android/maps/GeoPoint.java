/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * map with only the members this app calls. It keeps a centre and zoom, maps points to pixels linearly
 * around the centre, draws the overlays on a plain background and hands taps to them; no tiles.
 */
package com.google.android.maps;

/** A point in micro-degrees. */
public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
