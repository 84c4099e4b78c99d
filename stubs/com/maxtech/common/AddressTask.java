/*
 * Stand-in for the cell-position lookup library (com.maxtech.common), which no registry serves: it gives
 * the phone's network (cell) position, read here from the LocationManager's last network-provider fix.
 */
package com.maxtech.common;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.maxtech.common.gps.IAddressTask;

public class AddressTask implements IAddressTask {

	private final Activity context;

	public AddressTask(Activity context, int postType) {
		this.context = context;
	}

	/** The last network (cell) fix; throws when the phone has none. */
	public MLocation doApnPost() throws Exception {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (fix == null) {
			throw new Exception("no network position");
		}
		MLocation location = new MLocation();
		location.Latitude = fix.getLatitude();
		location.Longitude = fix.getLongitude();
		return location;
	}
}
