/*
 * Draws the device's own position by passing drawing to the platform my-location overlay; if that
 * call throws, it paints a plain anti-aliased circle of radius 10 pixels at the last known
 * position instead. The tap and drawMyLocation overrides only pass through to the base class.
 */
package cn.lantaria.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class CustomMyLocationOverlay extends MyLocationOverlay{

	
    @Override
	protected boolean dispatchTap() {

		return super.dispatchTap();
	}

	public CustomMyLocationOverlay(Context context, MapView mapView) {
        super(context, mapView);
    }


    @Override
    public synchronized boolean draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow, long when) {

        // Starts true, so the fallback path reports true; it changes only when super.draw returns.
        boolean s = true;
        try{
        	s = super.draw(canvas, mapView, shadow, when);
        }catch(Exception e){
            // fall back to a plain circle at the current location
            GeoPoint gp = getMyLocation();
            // Passing null makes the projection allocate a new Point for the pixel position.
            Point point = mapView.getProjection().toPixels(gp,null);
            // Only anti-aliasing is set, so the circle uses the paint's default colour and fill.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			canvas.drawCircle(point.x, point.y, 10, paint);
        }

		return s;
    }


    @Override
    protected void drawMyLocation(Canvas canvas, MapView mapView,
                                  Location lastFix, GeoPoint myLocation, long when) {

        super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
    }
}
