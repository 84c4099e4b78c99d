/*
 * Tests of the GpsMobile map activity, each started fresh against a new server process. Helpers
 * find the map view and its LandmarkOverlay of vehicle markers, wait for a marker count, compare
 * the map centre and send a single tap. The tests then go through login, vehicle selection, marker
 * taps, current location, position upload, zoom and exit, checking toasts, the overlay, the centre
 * and what the server logged.
 */
package cn.lantaria;

import static cn.lantaria.Driver.enterpriseLogin;
import static cn.lantaria.Driver.menuChoice;
import static cn.lantaria.Driver.dialog;
import static cn.lantaria.Driver.fix;
import static cn.lantaria.Driver.idleUntil;
import static cn.lantaria.Driver.idleUntilToast;
import static cn.lantaria.Driver.ok;
import static cn.lantaria.Driver.serverLine;
import static cn.lantaria.Driver.title;
import static cn.lantaria.Driver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import cd.cn.lantaria.R;

import cn.lantaria.inside.GpsMobile;
import cn.lantaria.inside.service.GpsMobileService;
import cn.lantaria.mobile.service.position.PosService;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.pojo.VhcMarker;
import cn.lantaria.util.LandmarkOverlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The vehicle monitor on the map, driven through its menu and dialogs against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GpsMobileTest {

	/**
	 * Starts a new server process before each test and stops it after.
	 */
	@Rule
	public Driver.Server server = new Driver.Server();

	private GpsMobile start() {
		return (GpsMobile) Start.launch(GpsMobile.class);
	}

	private static MapView map(GpsMobile a) {
		return (MapView) a.findViewById(R.id.map_view);
	}

	/**
	 * Returns the first LandmarkOverlay on the map and fails the test if there is none.
	 */
	private static LandmarkOverlay vehicles(GpsMobile a) {
		for (Overlay overlay : map(a).getOverlays()) {
			if (overlay instanceof LandmarkOverlay) {
				return (LandmarkOverlay) overlay;
			}
		}
		throw new AssertionError("no vehicle overlay");
	}

	private static void awaitMarkers(final GpsMobile a, final int count) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Polled through idleUntil, so the test fails after 15 seconds if the count never
				// matches.
				return vehicles(a).size() == count;
			}
		});
	}

	private static void assertCentre(GpsMobile a, double lat, double lng) {
		GeoPoint centre = map(a).getMapCenter();
		// GeoPoint holds micro-degrees: 39.92 becomes 39920000, and the delta of 10 allows 0.00001
		// degree.
		assertEquals(lat * 1e6, centre.getLatitudeE6(), 10);
		assertEquals(lng * 1e6, centre.getLongitudeE6(), 10);
	}

	private static void tap(MapView map, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 10 ms apart make one tap.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void enterpriseLoginOnNewServerPutsSelectedVehiclesOnTheMap() throws Exception {
		GpsMobile a = start();
		final List<String> offUiThread = Collections.synchronizedList(new ArrayList<String>());
		// Replaces the private marker list before login so every add is seen; adds made off the
		// main looper are recorded by vehicle code.
		Field markers = GpsMobile.class.getDeclaredField("vhcMarkers");
		markers.setAccessible(true);
		markers.set(a, new ArrayList<VhcMarker>() {
			public boolean add(VhcMarker marker) {
				if (Looper.myLooper() != Looper.getMainLooper()) {
					offUiThread.add(marker.getVhcCode());
				}
				return super.add(marker);
			}
		});
		// Ticks the first vehicle of group 0 and of group 1, giving two markers.
		enterpriseLogin(a, 0, new int[][] { { 0, 0 }, { 1, 0 } });
		awaitMarkers(a, 2);
		assertEquals("[]", offUiThread.toString()); // the markers change on the UI thread only
		// Login line of the new server; its password field differs from the plain one the
		// old-server test expects.
		serverLine("sid: 0&admin&e10adc3949ba59abbe56e057f20f883e");
		// Position query for the two selected ids.
		serverLine("sid: 1&101,104");
		shadowOf(a).clickMenuItem(3); // 所有车辆, after the chosen list was refreshed with new objects
		AlertDialog tree = dialog();
		ExpandableListAdapter vehicles = ((ExpandableListView) shadowOf(tree).getView()).getExpandableListAdapter();
		// Both stay ticked though the selection now holds new objects, since the checked state is
		// matched by id.
		assertTrue(((CheckBox) vehicles.getChildView(0, 0, false, null, null)).isChecked());
		CheckBox second = (CheckBox) vehicles.getChildView(1, 0, false, null, null);
		assertTrue(second.isChecked());
		// Unticking the second vehicle leaves one marker.
		second.performClick();
		ok(tree);
		awaitMarkers(a, 1);
		// Waits for the next position query after the new selection.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Driver.serverLines("sid: 1&") == 2;
			}
		});
		// Both queries ask for 101 but only the first for 104, so the second asks for 101 alone.
		assertEquals(2, Driver.serverLines("sid: 1&101"));
		assertEquals(1, Driver.serverLines("sid: 1&101,104"));
	}

	@Test
	public void enterpriseLoginOnOldServerSendsThePlainPassword() {
		GpsMobile a = start();
		enterpriseLogin(a, 1, new int[][] { { 0, 1 } });
		awaitMarkers(a, 1);
		// Old-server login goes to this HTTP path.
		serverLine("HTTP 89 /reports/GpsMobileInterface");
		// The old server gets the password as typed.
		serverLine("sid: 0&admin&123456");
	}

	@Test
	public void emptyUserNameIsRefusedWithoutAskingTheServer() {
		GpsMobile a = start();
		AlertDialog login = menuChoice(a, 0);
		// The user name is left empty.
		type(login, R.id.userPwdEditText, "123456");
		ok(login);
		assertEquals("用户名称是必填项！", ShadowToast.getTextOfLatestToast());
		// Counted at once: the refusal comes before any request, so no login line appears.
		assertEquals(0, Driver.serverLines("sid: 0&"));
	}

	@Test
	public void personalLoginWithoutAServerListIsRefused() {
		// Stops the server process before the activity starts, so the server list can't be
		// fetched; the rule's own after runs again at the end.
		server.after(); // the platform can't be reached: no server list
		GpsMobile a = start();
		AlertDialog login = menuChoice(a, 1);
		type(login, R.id.loginNameEditText, "A10001");
		type(login, R.id.paswordEditText, "888888");
		ok(login);
		idleUntilToast("您输入的用户名或密码错误 ！");
	}

	@Test
	public void selectedVehicleListShowsIconsAndCentresTheMap() {
		GpsMobile a = start();
		enterpriseLogin(a, 0, new int[][] { { 0, 0 }, { 1, 0 } });
		awaitMarkers(a, 2);
		// Menu item 4 lists the selected vehicles.
		shadowOf(a).clickMenuItem(4); // 已选车辆
		ListView list = (ListView) shadowOf(dialog()).getView();
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the second ticked vehicle; each row is a map keyed by ItemVhcCode and
		// ItemImage.
		Map<?, ?> second = (Map<?, ?>) list.getAdapter().getItem(1);
		assertEquals("京A10004", second.get("ItemVhcCode"));
		// The icon is a drawable resource id looked up by name.
		assertEquals(a.getResources().getIdentifier("pink_45", "drawable", "cd.cn.lantaria"), second.get("ItemImage"));
		// Clicking the row centres the map on that vehicle's position.
		list.performItemClick(null, 1, 1);
		assertCentre(a, 39.92, 116.41);
	}

	@Test
	public void tappingAVehicleMarkerShowsItsInformation() {
		GpsMobile a = start();
		enterpriseLogin(a, 0, new int[][] { { 0, 0 } });
		awaitMarkers(a, 1);
		// Centres on the vehicle's position so its pixel point is on the screen.
		map(a).getController().setCenter(new GeoPoint(39908722, 116397496));
		Point p = map(a).getProjection().toPixels(new GeoPoint(39908722, 116397496), null);
		// A tap 5 pixels off the point still hits the marker.
		tap(map(a), p.x + 5, p.y + 5);
		// The toast lists time, speed, direction, state and address, one per line.
		assertEquals("时间：2026-12-16 08:00:00\n速度：45.5\n方向：正东\n状态：ACC开,行驶\n地址：北京市东城区长安街",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aVehicleWithoutSpeedIsMarkedAndARemovedMarkerNoLongerTapped() {
		GpsMobile a = start();
		// A vehicle with no time, speed or state set, to check the fallback texts.
		Vehicle vehicle = new Vehicle();
		vehicle.setId(107);
		vehicle.setName("京A10007");
		vehicle.setLat(39.9f);
		vehicle.setLng(116.4f);
		vehicle.setDirect(90);
		vehicle.setAv(1);
		vehicle.setPosinfo("长安街");
		List<VhcMarker> markers = new ArrayList<VhcMarker>();
		// Adds to both the marker list and the overlay.
		GpsMobileService.addMarker(Collections.singletonList(vehicle), markers, vehicles(a));
		assertEquals(1, vehicles(a).size());
		GeoPoint at = markers.get(0).getOverlayItem().getPoint();
		map(a).getController().setCenter(at);
		Point p = map(a).getProjection().toPixels(at, null);
		tap(map(a), p.x + 5, p.y + 5);
		// Each missing field shows its fallback text; the address is the posinfo.
		assertEquals("时间：  无时间信息 \n无速度信息\n无方向信息\n状态：无状态信息  \n地址：长安街", ShadowToast.getTextOfLatestToast());
		// After removal, a tap at the same point is no longer handled.
		vehicles(a).removeOverlay(markers.get(0).getOverlayItem());
		assertFalse(vehicles(a).onTap(at, map(a)));
	}

	@Test
	public void personalLoginShowsTheVehicleAndCurrentLocationFollowsIt() throws Exception {
		GpsMobile a = start();
		AlertDialog login = menuChoice(a, 1);
		type(login, R.id.loginNameEditText, "A10001");
		type(login, R.id.paswordEditText, "888888");
		ok(login);
		awaitMarkers(a, 1);
		// Menu item 5 is 当前位置.
		shadowOf(a).clickMenuItem(5); // 当前位置
		serverLine("sid: 1&101");
		// 39908722 is the vehicle's latitude in micro-degrees.
		idleUntil(centredOn(a, 39908722));
		// the vehicle reports a new position; within a minute the map follows it
		java.net.DatagramSocket phone = new java.net.DatagramSocket();
		// 3130.0,N and 12130.0,E are degrees and minutes: 31 degrees 30 minutes is 31.5, and 121
		// degrees 30 minutes is 121.5.
		byte[] move = "*EX,A10001,MOVE2,,,,,101010,A,3130.0,N,12130.0,E,0.00,000,161226,FBFFFFFF#".getBytes();
		phone.send(new java.net.DatagramPacket(move, move.length, java.net.InetAddress.getLoopbackAddress(), Driver.UDP_PORT));
		phone.close();
		// The server logs the decoded position.
		serverLine("position of vehicle 京A10001: 31.500000,121.500000");
		long end = System.currentTimeMillis() + 75000; // the refresh a minute after 当前位置, without running the UI thread
		// Sleeps without running the looper until the third position query for 101.
		while (Driver.serverLines("sid: 1&101") < 3 && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
		assertTrue("timed out", Driver.serverLines("sid: 1&101") >= 3);
		Thread.sleep(500);
		// Still the old centre, because the move waits on the main looper.
		assertCentre(a, 39.908722, 116.397496); // the map moves on the UI thread only
		// Running the looper then moves the map to 31.5 degrees.
		idleUntil(centredOn(a, 31500000));
	}

	private static Callable<Boolean> centredOn(final GpsMobile a, final int latE6) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Checks latitude only, within 10 micro-degrees.
				return Math.abs(map(a).getMapCenter().getLatitudeE6() - latE6) < 10;
			}
		};
	}

	@Test
	public void currentLocationWithoutPersonalLoginCentresOnThePhone() {
		GpsMobile a = start();
		// A GPS fix before 当前位置; with no personal login the map centres on the phone's position.
		fix("gps", 31.25, 121.75);
		shadowOf(a).clickMenuItem(5); // 当前位置
		assertCentre(a, 31.25, 121.75);
	}

	@Test
	public void uploadStartsPosServiceWhoseReportsReachTheServer() throws Exception {
		GpsMobile a = start();
		fix("gps", 31.5, 121.5);
		// Choice 2 opens the upload settings.
		AlertDialog setting = menuChoice(a, 2);
		type(setting, R.id.serverAddress, "127.0.0.1");
		type(setting, R.id.serverPort, String.valueOf(Driver.UDP_PORT));
		type(setting, R.id.serverTime, "1");
		type(setting, R.id.serverVehicle, "A10001");
		// the acknowledgement is awaited off the UI thread, so the system starts the service meanwhile
		ok(setting);
		// Robolectric records the start instead of running the service.
		Intent started = shadowOf(a).getNextStartedService();
		// The typed 1 arrives as 60000 ms in the jiange extra.
		assertEquals(60000L, started.getLongExtra("jiange", 0));
		// Runs the service by hand with the recorded intent.
		Robolectric.buildService(PosService.class, started).create().startCommand(0, 1);
		// The server received a MOVE2 report for A10001.
		serverLine("MOVE2", "A10001");
		// Its position is the GPS fix given above.
		serverLine("position of vehicle 京A10001: 31.500000,121.500000");
		idleUntilToast("正在上传定位数据...");
	}

	@Test
	public void doubleTapZoomsInThere() {
		GpsMobile a = start();
		MapView map = map(a);
		// The map point under pixel (40, 60) before zooming.
		GeoPoint there = map.getProjection().fromPixels(40, 60);
		tap(map, 40, 60);
		tap(map, 40, 60);
		// Two quick taps zoom to level 16 and centre on the tapped point, within 50 micro-degrees.
		assertEquals(16, map.getZoomLevel());
		assertEquals(there.getLatitudeE6(), map.getMapCenter().getLatitudeE6(), 50);
		assertEquals(there.getLongitudeE6(), map.getMapCenter().getLongitudeE6(), 50);
	}

	@Test
	public void backAsksThenExits() {
		GpsMobile a = start();
		// Back only opens a confirmation; the activity finishes after OK.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = dialog();
		assertEquals("提示", title(confirm));
		assertFalse(a.isFinishing());
		ok(confirm);
		assertTrue(a.isFinishing());
	}
}
