/*
 * Four public static Integer event codes, 0 through 3, shared by callers; none is final.
 */
package cn.lantaria.util;

public class GpsEvent {

	public static Integer login = 0;//登录
	public static Integer positionlast = 1;//最后位置
	public static Integer vhcLogin = 2;//车辆登录
	public static Integer playback = 3;//回放
}
