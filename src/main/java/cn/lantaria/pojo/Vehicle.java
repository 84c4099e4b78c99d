/*
 * Plain data holder for one vehicle record: an id, a name, a receive time kept as text, two
 * latitude/longitude pairs, state and position texts, temperature, and the values veo, direct and
 * av. Every field is a boxed type, so an unset value reads as null, not 0. It has only getters and
 * setters, with no checks or conversions.
 */
package cn.lantaria.pojo;

/**
 * 车辆POJO类
 */
public class Vehicle {
	
	private Integer id;
	private String name; 
	/**
	 * Kept as a String; nothing here parses or checks its format.
	 */
	private String recvtime;
	/**
	 * Float holds about 7 significant digits, so a coordinate near 116 keeps only about five
	 * decimal places, since the step between floats there is roughly 0.0000076.
	 */
	private Float lat; 
	private Float lat_xz; 
	private Float lng; 
	private Float lng_xz; 
	private String cstate;
	private Float veo;
	private Integer direct;
	private Float temperature;
	private Integer av;
	private String posinfo;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRecvtime() {
		return recvtime;
	}
	public void setRecvtime(String recvtime) {
		this.recvtime = recvtime;
	}
	public Float getLat() {
		return lat;
	}
	public void setLat(Float lat) {
		this.lat = lat;
	}
	public Float getLat_xz() {
		return lat_xz;
	}
	public void setLat_xz(Float lat_xz) {
		this.lat_xz = lat_xz;
	}
	public Float getLng() {
		return lng;
	}
	public void setLng(Float lng) {
		this.lng = lng;
	}
	public Float getLng_xz() {
		return lng_xz;
	}
	public void setLng_xz(Float lng_xz) {
		this.lng_xz = lng_xz;
	}
	public String getCstate() {
		return cstate;
	}
	public void setCstate(String cstate) {
		this.cstate = cstate;
	}
	public Float getVeo() {
		return veo;
	}
	public void setVeo(Float veo) {
		this.veo = veo;
	}
	public Integer getDirect() {
		return direct;
	}
	public void setDirect(Integer direct) {
		this.direct = direct;
	}
	public Float getTemperature() {
		return temperature;
	}
	public void setTemperature(Float temperature) {
		this.temperature = temperature;
	}
	public Integer getAv() {
		return av;
	}
	public void setAv(Integer av) {
		this.av = av;
	}
	public String getPosinfo() {
		return posinfo;
	}
	public void setPosinfo(String posinfo) {
		this.posinfo = posinfo;
	}
}
