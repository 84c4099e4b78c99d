/*
 * Two process-wide static slots, a Timer and SharedPreferences, both null until a caller assigns
 * them.
 */
package cn.lantaria.util;

import android.content.SharedPreferences;

import java.util.Timer;

public class Util {

	public static Timer timer = null;
	
	public static SharedPreferences sharedPreferences = null;

}
