/*
 * Shows a list of map items as markers, each with its title in a yellow rounded label to the right
 * of its point, and shows an item's snippet in a long toast when it is tapped. addAllOverlay and
 * removeOverlay change the one list and call populate, so the base class reads it again through
 * size and createItem. draw paints the labels first and then the base markers.
 */
package cn.lantaria.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Iterator;

public class LandmarkOverlay extends ItemizedOverlay<OverlayItem>
{
	// 记录所有的Overlay
	private ArrayList<OverlayItem> overLayItems = new ArrayList<OverlayItem>();

	private Context context;

	public LandmarkOverlay(Drawable defaultMarker, Context context)
	{
		super(defaultMarker);
		this.context = context;
		// Lets the base class read the still empty list through size, so it starts with zero
		// items.
		populate();
	}

	public void addAllOverlay(ArrayList<OverlayItem> items)
	{
		// Duplicates are kept, so the same item added twice is drawn twice.
		overLayItems.addAll(items);
		populate();
	}

	public void removeOverlay(OverlayItem overlay)
	{
		overLayItems.remove(overlay);
		// As in addAllOverlay: the base class reads the list again, so the removed item is no longer
		// drawn or tapped.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i)
	{
		return overLayItems.get(i);
	}

	@Override
	public int size()
	{
		return overLayItems.size();
	}

	@Override
	protected boolean onTap(int i)
	{
		// The index i is the position in overLayItems, the same index createItem uses.
		Toast t = Toast.makeText(context, overLayItems.get(i).getSnippet(), Toast.LENGTH_LONG);
		t.show();
		// Returning true marks the tap as handled.
		return true;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{


			// An exception, for example from an item with a null title, stops the remaining labels
			// but still lets super.draw run below.
			try{
				for (Iterator<OverlayItem> ie = overLayItems.iterator(); ie.hasNext();){
					OverlayItem overlayItem =  ie.next();
					Projection projection = mapView.getProjection();

					Point point = projection.toPixels(overlayItem.getPoint(), null);

					Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

					Rect textBounds = new Rect();
					// The title is measured at the size it is drawn at.
					mPaint.setTextSize(14);
					mPaint.getTextBounds(overlayItem.getTitle(), 0, overlayItem.getTitle().length(), textBounds);
					// For a title 50 pixels wide at point (100, 200) the box runs from left 117,
					// top 200 to right 190, bottom 220, and the text below starts at x 120 with
					// its baseline at 215.
					textBounds.set(point.x + 17, point.y, point.x + 40 + textBounds.width(), point.y
							+ 20);
					RectF textBack = new RectF(textBounds);
					float r = 12;

					mPaint.setColor(Color.YELLOW);

					mPaint.setAntiAlias(true);

					canvas.drawRoundRect(textBack, r, r, mPaint);

					mPaint.setColor(Color.BLACK);

					mPaint.setFakeBoldText(true); // 设置字体为粗体

					mPaint.setTextSize(14);

					canvas.drawText(overlayItem.getTitle(), point.x + 20, point.y + 15, mPaint);


				}
			}catch(Exception e){

			}

		// Shadow is forced to false, so the markers are drawn without shadows on every call.
		super.draw(canvas, mapView, false);

	}

}
