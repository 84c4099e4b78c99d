/*
 * Adds double-tap zoom to a map view: two touch-downs less than 250 ms apart zoom in around the
 * tapped pixel and recenter on it. Every event still goes on to the normal map handling.
 */
package cn.lantaria.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

public class Map extends MapView {
   private long lastTouchTime = -1;
   public Map(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
         long thisTime = System.currentTimeMillis();
         // Example: downs at 1000 and 1200 ms differ by 200, a double tap; downs at 1000 and 1300
         // only restart the timer.
         if (thisTime - lastTouchTime < 250) {    
            getController().zoomInFixing((int)event.getX(), (int)event.getY());
                      Projection projection = getProjection();
            getController().setCenter(projection.fromPixels((int)event.getX(),(int)event.getY()));
            // Reset so the next tap starts a new double tap
            lastTouchTime = -1;
         } else { 
            // Reset the timer.
            lastTouchTime = thisTime;
         }
      }
      return super.onInterceptTouchEvent(event);
   } 
}
