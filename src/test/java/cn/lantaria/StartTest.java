/*
 * Pins the exact first screen of each of the five programs as Start.screen renders it. It also
 * checks that destroying each program removes one location update listener. Launches go through
 * Start.launch, so dialogs posted at start appear in the expected strings.
 */
package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.lantaria.inside.GpsMobile;
import cn.lantaria.monitor.Entrance;
import cn.lantaria.monitor.GpsMapActivity;
import cn.lantaria.monitor.GpsNetWorkActivity;
import cn.lantaria.network.GpsWebMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each program's first screen, as the start command shows it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public Driver.Server server = new Driver.Server();

	@Test
	public void mapMonitorShowsTheNewerVersionsNoticeOverTheMap() {
		// The expected text lists the window's lines in order, then the dialog part when one
		// shows, so a single extra or missing view fails.
		assertEquals("=== cn.lantaria.inside.GpsMobile\n平台已升级，请下载1.1版客户端。\n[Map]\n", Start.screen(Start.launch(GpsMobile.class)));
	}

	@Test
	public void webMonitorShowsTheMapPage() {
		assertEquals("=== cn.lantaria.network.GpsWebMap\n[web page file:///android_asset/map.htm]\n",
				Start.screen(Start.launch(GpsWebMap.class)));
	}

	@Test
	public void staffAppAsksForLoginOverTheMapPage() {
		// Over the map page, the login dialog shows its title, two hint-only fields in
		// parentheses, and both buttons.
		assertEquals("=== cn.lantaria.monitor.Entrance\n[web page file:///android_asset/map.htm]\n--- dialog: 用户登录\n"
				+ "用户登录\n(用户名)\n(密码)\n登录\n取消\n", Start.screen(Start.launch(Entrance.class)));
	}

	@Test
	public void networkStaffAppAsksForLoginOverTheMapPage() {
		assertEquals("=== cn.lantaria.monitor.GpsNetWorkActivity\n[web page file:///android_asset/map.htm]\n--- dialog: 用户登录\n"
				+ "用户登录\n(用户名)\n(密码)\n登录\n取消\n", Start.screen(Start.launch(GpsNetWorkActivity.class)));
	}

	@Test
	public void mapStaffAppShowsTheMap() {
		assertEquals("=== cn.lantaria.monitor.GpsMapActivity\n[Map]\n", Start.screen(Start.launch(GpsMapActivity.class)));
	}

	/** Each program asks for position updates while it runs and stops asking when it is destroyed. */
	@Test
	public void everyProgramStopsItsPositionUpdatesWhenDestroyed() {
		for (Class<? extends Activity> type : new Class[] { GpsMobile.class, GpsWebMap.class, Entrance.class,
				GpsNetWorkActivity.class, GpsMapActivity.class }) {
			// setup runs the program to resumed, and the listener count is taken after that, so
			// earlier rounds do not matter. destroy must then lower the count by exactly one.
			ActivityController<? extends Activity> program = Robolectric.buildActivity(type).setup();
			int listeners = shadowOf(Driver.locationManager()).getLocationUpdateListeners().size();
			program.destroy();
			assertEquals(type.getSimpleName(), listeners - 1, shadowOf(Driver.locationManager()).getLocationUpdateListeners().size());
		}
	}
}
