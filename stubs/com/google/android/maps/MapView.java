/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * map with only the members this app calls. It keeps a centre and zoom, maps points to pixels linearly
 * around the centre, draws the overlays on a plain background and hands taps to them; no tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** The map view: draws its overlays and gives a tap to them, the top one first. */
public class MapView extends ViewGroup {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
		// the plain map has no zoom buttons
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return controller.getCenter();
	}

	public int getZoomLevel() {
		return controller.getZoom();
	}

	/** A linear mapping around the centre: 256 pixels span the world's 360 degrees at zoom 0. */
	public Projection getProjection() {
		final GeoPoint center = controller.getCenter();
		final double pixelsPerE6 = 256.0 * Math.pow(2, controller.getZoom()) / 360e6;
		final int width = getWidth();
		final int height = getHeight();
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				Point p = out != null ? out : new Point();
				p.x = width / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerE6);
				p.y = height / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerE6);
				return p;
			}

			public GeoPoint fromPixels(int x, int y) {
				return new GeoPoint(center.getLatitudeE6() - (int) Math.round((y - height / 2) / pixelsPerE6),
						center.getLongitudeE6() + (int) Math.round((x - width / 2) / pixelsPerE6));
			}
		};
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(232, 238, 242));
		long when = getDrawingTime();
		List<Overlay> drawn = new ArrayList<Overlay>(overlays);
		for (Overlay overlay : drawn) {
			overlay.draw(canvas, this, true, when);
		}
		for (Overlay overlay : drawn) {
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}
}
