/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * map with only the members this app calls. It keeps a centre and zoom, maps points to pixels linearly
 * around the centre, draws the overlays on a plain background and hands taps to them; no tiles.
 */
package com.google.android.maps;

/** Keeps the map's centre and zoom level. */
public class MapController {

	private static final int MAX_ZOOM = 21;

	private final MapView mapView;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	GeoPoint getCenter() {
		return center;
	}

	int getZoom() {
		return zoom;
	}

	public int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
		mapView.postInvalidate();
		return zoom;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		center = point;
		mapView.postInvalidate();
	}

	/** Zooms in one level, keeping the point under (x, y) where it is on the screen. */
	public boolean zoomInFixing(int x, int y) {
		if (zoom >= MAX_ZOOM) {
			return false;
		}
		GeoPoint fixed = mapView.getProjection().fromPixels(x, y);
		zoom++;
		GeoPoint moved = mapView.getProjection().fromPixels(x, y);
		setCenter(new GeoPoint(center.getLatitudeE6() + fixed.getLatitudeE6() - moved.getLatitudeE6(),
				center.getLongitudeE6() + fixed.getLongitudeE6() - moved.getLongitudeE6()));
		return true;
	}
}
