/*
 * Maps status text and speed to an icon state, a state and heading to an icon name, and a heading
 * to a compass label or a multiple of 45.
 */
package cn.lantaria.util;

public class MapUtil {


	/**
	 * A null state is judged by speed alone.
	 */
	public static int getIconState(String state, float veo) {
		int s =0;
		if(state!=null){

			if (state.indexOf("不在线") > -1 || state.indexOf("掉线") > -1) { // 掉线

				s = 2;

			} else if (state.indexOf("停车超时") > -1) {// 疲劳驾驶

				s = 4;

			} else if (state.indexOf("速报警") > -1) {// 超速

				s = 3;

			} else if (veo > 0.5) {// 正常

				s = 0;

			} else {// 停车

				s = 1;
			}



			// Only the offline branch reaches here with "停车超时" present, since otherwise that text
			// already gave 4; text holding both ends as 5.
			if (s != 4 && s != 3 && state.indexOf("停车超时") > -1) {
				s = 5;
			}

		}else{

			if (veo > 0.5) {// 正常

				s = 0;

			} else {// 停车

				s = 1;
			}
		}

		return s;
	}

	public static String getVhcIcon(int state, int dir) {

		if (state > 200) {
			state = state - 100;
		}

		String pngicon = null;

		if (state == 0) {
			// 正常
			pngicon = "green_" + dir;
		} else if (state == 1) {
			// 停车
			pngicon = "red_" + dir;
		} else if (state == 2) {
			// 黄色 掉线
			pngicon = "yellow_" + dir;
		} else if (state == 3) {
			// 紫色 超速
			pngicon = "pink_" + dir;
		} else if (state == 4) {
			// 蓝色 疲劳驾驶
			pngicon = "blue_" + dir;
		} else if (state == 5) {
			// 灰色
			pngicon = "gray_" + dir;
		}else if (state == 6) {
			// 黑色 停车报警
			pngicon = "stopalarm"  ;
		} else {
			// States outside 0 to 6, including negatives, fall back to the red icon with the
			// heading.
			pngicon = "red_" + dir;
		}

		return pngicon;

	}

	public static String getDiscriptionString(int dir, float veo) {
		// Zero or negative speed gives the stop label; a positive speed with a heading other than
		// the eight multiples of 45 from 0 to 315 gives an empty string.
		if (veo > 0) {
			if (dir == 0) {
				return "正北";
			} else if (dir == 45) {
				return "东北";
			} else if (dir == 90) {
				return "正东";
			} else if (dir == 135) {
				return "东南";
			} else if (dir == 180) {
				return "正南";
			} else if (dir == 225) {
				return "西南";
			} else if (dir == 270) {
				return "正西";
			} else if (dir == 315) {
				return "西北";
			}
		} else {
			return "停止";
		}

		return "";

	}

	public static int getDiscriptionInt(int dir) {

		// Integer division truncates toward zero: 100 gives 90, 359 gives 315, -10 gives 0.
		return dir / 45 * 45;

	}

}
