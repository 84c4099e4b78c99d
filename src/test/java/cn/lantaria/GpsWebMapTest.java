/*
 * Tests of GpsWebMap, which draws vehicles by loading javascript: URLs into a WebView. A shadow
 * records every URL, and any loaded off the main thread, so tests can wait for and count calls
 * such as addMarker, delMarker, panToPoint and initMarker by prefix. After each test no URL may
 * have come from another thread. Each test runs against a new server process and goes through
 * login, selection, panning, upload and exit.
 */
package cn.lantaria;

import static cn.lantaria.Driver.enterpriseLogin;
import static cn.lantaria.Driver.menuChoice;
import static cn.lantaria.Driver.dialog;
import static cn.lantaria.Driver.idleUntil;
import static cn.lantaria.Driver.idleUntilToast;
import static cn.lantaria.Driver.ok;
import static cn.lantaria.Driver.serverLine;
import static cn.lantaria.Driver.title;
import static cn.lantaria.Driver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import cd.cn.lantaria.R;

import cn.lantaria.network.GpsWebMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The vehicle monitor on a web page: what it asks the page (assets/map.htm) to show, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsWebMapTest.RecordingWebView.class)
public class GpsWebMapTest {

	/** Keeps every URL the page was given, not only the last one, and those given off the UI thread. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static so tests reach them without the shadow instance; synchronized because loadUrl may
		 * be called from any thread.
		 */
		static final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
		static final List<String> offUiThread = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected void loadUrl(String url) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				offUiThread.add(url);
			}
			urls.add(url);
			// Passes on to ShadowWebView so its own record of the last URL stays right.
			super.loadUrl(url);
		}
	}

	/**
	 * Leading arguments of the marker call for vehicle 101: icon, latitude, longitude, id, code
	 * and the start of the address; tests close or extend it as needed.
	 */
	private static final String GREEN_101 = "(\"file:///android_asset/pic/green_90.gif\", 39.908722, 116.3975,101,\"京A10001\",\"北京市东城区长安街";

	@Rule
	public Driver.Server server = new Driver.Server();

	@Before
	public void clearUrls() {
		// The lists are static and outlive each test.
		RecordingWebView.urls.clear();
		RecordingWebView.offUiThread.clear();
	}

	/** Logins, refreshes and timers fetch on their own threads; the page is only called on the UI thread. */
	@After
	public void pageIsCalledOnTheUiThreadOnly() {
		assertEquals("[]", RecordingWebView.offUiThread.toString());
	}

	private static GpsWebMap start() {
		return (GpsWebMap) Start.launch(GpsWebMap.class);
	}

	private static void awaitUrl(final String prefix) {
		try {
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return count(prefix) > 0;
				}
			});
		} catch (AssertionError e) {
			// Rethrows the timeout with every URL seen, to show what was loaded instead.
			throw new AssertionError("no " + prefix + " in " + RecordingWebView.urls);
		}
	}

	private static int count(String prefix) {
		int n = 0;
		// Copies first, since iterating a synchronized list while other threads add needs a lock.
		for (String url : new ArrayList<String>(RecordingWebView.urls)) {
			n += url.startsWith(prefix) ? 1 : 0;
		}
		return n;
	}

	private static void personalLogin(GpsWebMap a, String name, String password) {
		AlertDialog login = menuChoice(a, 1);
		type(login, R.id.loginNameEditText, name);
		type(login, R.id.paswordEditText, password);
		ok(login);
	}

	@Test
	public void enterpriseLoginOnNewServerMarksTheSelectedVehicles() {
		GpsWebMap a = start();
		enterpriseLogin(a, 0, new int[][] { { 0, 0 }, { 1, 0 } });
		// The marker for 101 with its closing quote and bracket, so the whole argument list is
		// checked.
		awaitUrl("javascript:addMarker" + GREEN_101 + "\")");
		// Vehicle 104 is marked with the pink 45 icon at 39.92, 116.41.
		awaitUrl("javascript:addMarker(\"file:///android_asset/pic/pink_45.gif\", 39.92, 116.41,104,");
		serverLine("sid: 0&admin&e10adc3949ba59abbe56e057f20f883e");
	}

	@Test
	public void enterpriseLoginOnOldServerMarksTheSelectedVehicles() {
		GpsWebMap a = start();
		enterpriseLogin(a, 1, new int[][] { { 0, 0 } });
		awaitUrl("javascript:addMarker" + GREEN_101 + "\")");
		// Old-server login goes through the HTTP path and sends the plain password.
		serverLine("HTTP 89 /reports/GpsMobileInterface");
		serverLine("sid: 0&admin&123456");
	}

	@Test
	public void selectingAgainDeletesOnlyTheMarkersOfTheLastRefresh() {
		GpsWebMap a = start();
		enterpriseLogin(a, 0, new int[][] { { 0, 0 }, { 1, 0 } });
		for (int refresh = 1; refresh <= 3; refresh++) {
			// Each refresh adds both markers: after refresh n there are 2n adds and 2(n - 1)
			// deletes, e.g. 6 and 4 after the third, so each new selection deletes only the two
			// markers of the previous refresh.
			final int markers = 2 * refresh;
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return count("javascript:addMarker") == markers;
				}
			});
			assertEquals(2 * (refresh - 1), count("javascript:delMarker"));
			shadowOf(a).clickMenuItem(3); // 所有车辆
			// OK without changing ticks selects the same two vehicles again.
			ok(dialog()); // 选择
		}
	}

	@Test
	public void selectedVehicleListShowsIconsAndPansTheMap() {
		GpsWebMap a = start();
		enterpriseLogin(a, 0, new int[][] { { 1, 0 } });
		awaitUrl("javascript:addMarker");
		shadowOf(a).clickMenuItem(4); // 已选车辆
		ListView list = (ListView) shadowOf(dialog()).getView();
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("京A10004", row.get("ItemVhcCode"));
		assertEquals(a.getResources().getIdentifier("pink_45", "drawable", "cd.cn.lantaria"), row.get("ItemImage"));
		list.performItemClick(null, 0, 0);
		// Clicking the row pans the page to the vehicle.
		awaitUrl("javascript:panToPoint(39.92,116.41)");
	}

	@Test
	public void personalLoginAddsTheVehicleAndCurrentLocationPansToIt() {
		GpsWebMap a = start();
		personalLogin(a, "A10001", "888888");
		// Personal login uses add rather than addMarker, with time, speed and state appended.
		awaitUrl("javascript:add" + GREEN_101 + ",2026-12-16 08:00:00,45.5,1,ACC开,行驶\")");
		shadowOf(a).clickMenuItem(5); // 当前位置
		awaitUrl("javascript:panToPoint(39.908722,116.3975)");
		// 当前位置 deletes the vehicle's marker once and adds it again, giving two add calls.
		assertEquals(1, count("javascript:delMarker(101)"));
		assertEquals(2, count("javascript:add(\"file:///android_asset/pic/green_90.gif\""));
	}

	@Test
	public void loginWithoutAServerListIsRefused() {
		// The server is stopped before start, so no server list can be fetched.
		server.after(); // the platform can't be reached: no server list
		GpsWebMap a = start();
		AlertDialog login = menuChoice(a, 0);
		type(login, R.id.userNameEditText, "admin");
		type(login, R.id.userPwdEditText, "123456");
		ok(login);
		idleUntilToast("用户名称或者密码错误，请重新输入！");
	}

	@Test
	public void emptyPersonalLoginFieldIsRefused() {
		GpsWebMap a = start();
		// The password is left empty.
		personalLogin(a, "A10001", "");
		assertEquals("该项不能为空", ShadowToast.getTextOfLatestToast());
		// No personal login request reached the server.
		assertEquals(0, Driver.serverLines("sid: 2&"));
	}

	@Test
	public void uploadSendsMoveReportsWithTheCellPositionWithoutAFix() {
		// Only a network-provider last position is known before start; there is no GPS fix.
		Driver.lastFix(LocationManager.NETWORK_PROVIDER, 39.908, 116.397);
		GpsWebMap a = start();
		AlertDialog setting = menuChoice(a, 2);
		type(setting, R.id.serverAddress, "127.0.0.1");
		type(setting, R.id.serverPort, String.valueOf(Driver.UDP_PORT));
		type(setting, R.id.serverTime, "99999999999"); // not an int: the default of one minute
		type(setting, R.id.serverVehicle, "A10001");
		ok(setting);
		idleUntilToast("正在上传定位数据...");
		// 39.908 degrees is 39 degrees 54.48 minutes, and 116.397 is 116 degrees 23.82 minutes,
		// hence these fields in the MOVE report.
		assertTrue(serverLine("*EX,A10001,MOVE,").contains(",A,3954.480000,N,11623.820000,E,"));
		serverLine("position of vehicle 京A10001: 39.908000,116.397000");
	}

	@Test
	public void ownMarkerFollowsThePhoneEveryMinute() throws Exception {
		start();
		// A GPS fix after start; the own marker is set on a timer, so the loop waits up to 75
		// seconds while idling the looper.
		Driver.fix("gps", 31.25, 121.75);
		long end = System.currentTimeMillis() + 75000;
		while (count("javascript:initMarker") == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The last URL puts the user icon at the fix.
		assertEquals("javascript:initMarker(\"file:///android_asset/pic/user.gif\",31.25,121.75)",
				RecordingWebView.urls.get(RecordingWebView.urls.size() - 1));
	}

	@Test
	public void backAsksThenExits() {
		GpsWebMap a = start();
		// Back asks first; OK then finishes the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = dialog();
		assertEquals("提示", title(confirm));
		ok(confirm);
		assertTrue(a.isFinishing());
	}
}
