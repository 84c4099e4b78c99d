/*
 * Links a vehicle's id and code to the OverlayItem drawn for it on a Google Maps overlay and to a
 * marker id. markerId is a primitive int that reads 0 until set, while the other fields read null.
 */
package cn.lantaria.pojo;

import com.google.android.maps.OverlayItem;

/**
 * 车辆覆盖物
 */
public class VhcMarker {
	
	/**
	 * 车辆ID
	 */
	private Integer vhcId;
	/**
	 * 地图覆盖物
	 */
	private OverlayItem overlayItem;
	/**
	 * 标记ID
	 */
	private int markerId;
	/**
	 * 车辆编号
	 */
	private String vhcCode;
	public Integer getVhcId() {
		return vhcId;
	}
	public void setVhcId(Integer vhcId) {
		this.vhcId = vhcId;
	}
	public OverlayItem getOverlayItem() {
		return overlayItem;
	}
	public void setOverlayItem(OverlayItem overlayItem) {
		this.overlayItem = overlayItem;
	}
	public int getMarkerId() {
		return markerId;
	}
	public void setMarkerId(int markerId) {
		this.markerId = markerId;
	}
	public String getVhcCode() {
		return vhcCode;
	}
	public void setVhcCode(String vhcCode) {
		this.vhcCode = vhcCode;
	}
}
