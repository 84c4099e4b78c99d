/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * map with only the members this app calls. It keeps a centre and zoom, maps points to pixels linearly
 * around the centre, draws the overlays on a plain background and hands taps to them; no tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/** The phone's own place from the GPS fixes, drawn as a dot. */
public class MyLocationOverlay extends Overlay {

	private final Context context;
	private final MapView mapView;
	private LocationListener listener;
	private volatile Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	public synchronized boolean enableMyLocation() {
		if (listener == null) {
			listener = new LocationListener() {
				public void onLocationChanged(Location location) {
					lastFix = location;
					mapView.postInvalidate();
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
		}
		return true;
	}

	public boolean enableCompass() {
		// the plain map draws no compass
		return false;
	}

	public GeoPoint getMyLocation() {
		Location fix = lastFix;
		if (fix == null) {
			return null;
		}
		return new GeoPoint((int) (fix.getLatitude() * 1e6), (int) (fix.getLongitude() * 1e6));
	}

	protected boolean dispatchTap() {
		return false;
	}

	@Override
	public synchronized boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		Location fix = lastFix;
		if (!shadow && fix != null) {
			drawMyLocation(canvas, mapView, fix, getMyLocation(), when);
		}
		return false;
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation,
			long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
