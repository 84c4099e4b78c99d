/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * map with only the members this app calls. It keeps a centre and zoom, maps points to pixels linearly
 * around the centre, draws the overlays on a plain background and hands taps to them; no tiles.
 */
package com.google.android.maps;

import android.app.Activity;

/** An activity that shows a MapView. */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
