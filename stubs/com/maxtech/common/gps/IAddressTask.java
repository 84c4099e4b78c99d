/*
 * Stand-in for the cell-position lookup library (com.maxtech.common), which no registry serves: it gives
 * the phone's network (cell) position, read here from the LocationManager's last network-provider fix.
 */
package com.maxtech.common.gps;

/** A lookup of the phone's position from its network. */
public interface IAddressTask {

	MLocation doApnPost() throws Exception;

	/** A position in decimal degrees. */
	public static class MLocation {
		public double Latitude;
		public double Longitude;
	}
}
