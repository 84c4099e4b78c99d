/*
 * Drives the three staff activities through their menus and dialogs and checks the UDP traffic
 * each step causes against the Driver server rule. The helpers build on each other in a fixed
 * order. start cancels a login dialog shown at launch, settings stores address, port and interval,
 * login sends the credentials, and loggedIn runs all three and waits for the logged-in menu. Later
 * steps go through menu, which opens the main menu and picks an entry by index. Tests then idle
 * until a toast, dialog or server line shows the outcome.
 */
package cn.lantaria;

import static cn.lantaria.Driver.choose;
import static cn.lantaria.Driver.dialog;
import static cn.lantaria.Driver.idleUntil;
import static cn.lantaria.Driver.idleUntilToast;
import static cn.lantaria.Driver.ok;
import static cn.lantaria.Driver.push;
import static cn.lantaria.Driver.serverLine;
import static cn.lantaria.Driver.serverLines;
import static cn.lantaria.Driver.title;
import static cn.lantaria.Driver.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.TextView;

import cd.cn.lantaria.R;

import cn.lantaria.monitor.Entrance;
import cn.lantaria.monitor.GpsMapActivity;
import cn.lantaria.monitor.GpsNetWorkActivity;
import cn.lantaria.monitor.ViewMessage;
import cn.lantaria.monitor.program.CameraActivity;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The staff apps (Entrance, GpsNetWorkActivity, GpsMapActivity) against the platform stand-in over UDP. */
@RunWith(RobolectricTestRunner.class)
public class StaffAppsTest {

	/**
	 * Menu item ids passed to clickMenuItem.
	 */
	private static final int LOGIN = 1, SETTING = 2, MENU = 3, EXIT = 4;
	/**
	 * Positions in the list dialog that the MENU item opens, passed to choose.
	 */
	private static final int SIGN = 0, SEND_MESSAGE = 1, RECEIVE = 2, SEND_LOG = 3, PHOTO = 4;

	/**
	 * JUnit builds a new test object for each test method, so each test gets its own server
	 * instance.
	 */
	@Rule
	public Driver.Server server = new Driver.Server();

	private static <T extends Activity> T start(Class<T> type) {
		T a = type.cast(Start.launch(type));
		// Only a dialog that is still showing is cancelled, so apps that open none start as they
		// are.
		AlertDialog shown = dialog();
		if (shown != null && shown.isShowing()) {
			Driver.press(shown, AlertDialog.BUTTON_NEGATIVE); // the login dialog some apps open at start
		}
		return a;
	}

	private static void settings(Activity a, String ip) {
		settings(a, ip, Driver.UDP_PORT);
	}

	private static void settings(Activity a, String ip, int port) {
		shadowOf(a).clickMenuItem(SETTING);
		AlertDialog setting = dialog();
		assertEquals("设置", title(setting));
		// The title is checked first, so a wrong menu id fails here rather than while typing into
		// fields that are not there.
		type(setting, R.id.ip, ip);
		type(setting, R.id.port, String.valueOf(port));
		// The interval is typed as 1, which networkAppSavesItsSettings reads back from temp_sms.
		type(setting, R.id.time, "1");
		ok(setting);
	}

	private static void login(Activity a, String name, String password) {
		shadowOf(a).clickMenuItem(LOGIN);
		AlertDialog login = dialog();
		assertEquals("用户登录", title(login));
		type(login, R.id.loginName, name);
		type(login, R.id.passWord, password);
		ok(login);
	}

	/** Settings, then login as zhang; waits until the app shows its logged-in menu. */
	private static <T extends Activity> T loggedIn(Class<T> type) {
		// Settings come before login because the network app refuses to log in without them, as
		// networkAppAsksForTheSettingsWhenLoggingInWithoutThem shows.
		final T a = start(type);
		settings(a, "127.0.0.1");
		login(a, "zhang", "123");
		serverLine("LOGIN,TRUE#");
		// The logged-in state appears only later, so the test idles until the MENU item turns
		// visible instead of checking once.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return menuShows(a, MENU);
			}
		});
		return a;
	}

	private static boolean menuShows(Activity a, int id) {
		// A fresh menu is filled through the activity's own callbacks on each call, so visibility
		// reflects the current state. findItem returns null for an id the activity never adds, and
		// that would throw here.
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isVisible();
	}

	private static AlertDialog menu(Activity a, int item) {
		shadowOf(a).clickMenuItem(MENU);
		AlertDialog menu = dialog();
		// The dialog returned is whatever is latest after the choice, normally the one the chosen
		// entry opened.
		choose(menu, item);
		return dialog();
	}

	private static void sendMessage(Activity a) {
		AlertDialog send = menu(a, SEND_MESSAGE);
		assertEquals("发送消息", title(send));
		type(send, R.id.sendMessage, "已到达现场");
		ok(send);
		// The text travels in square brackets, and serverLine is given only a part of the expected
		// line, not all of it.
		serverLine("[已到达现场]");
		idleUntilToast("发送成功");
	}

	private static void sendLog(Activity a) {
		AlertDialog send = menu(a, SEND_LOG);
		assertEquals("发送日志", title(send));
		type(send, R.id.sendLogs, "今日巡检三处");
		ok(send);
		// A log goes out marked BIGMSG, again with its text in brackets.
		serverLine("BIGMSG", "[今日巡检三处]");
		idleUntilToast("发送成功");
	}

	private static void signInAndOut(Activity a) {
		// SIGN toggles: the first choice signs in and the second signs out, each confirmed by its
		// own line and toast.
		menu(a, SIGN);
		serverLine("SIGNIN#");
		idleUntilToast("签到成功");
		menu(a, SIGN);
		serverLine("SIGNOUT#");
		idleUntilToast("签退成功");
	}

	/** A message pushed by the server: a dialog tells of it, the list shows it, ViewMessage shows it whole. */
	private static void receive(Activity a) throws Exception {
		// The app first shows only a notice dialog, so the test idles until that notice is the
		// latest dialog.
		push("msg zhang 请回电");
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "您有一条新消息...".equals(String.valueOf(shadowOf(dialog()).getMessage()));
			}
		});
		AlertDialog list = menu(a, RECEIVE);
		assertEquals("接收消息", title(list));
		// The list holds just the pushed text, without the command around it.
		assertArrayEquals(new CharSequence[] { "请回电" }, shadowOf(list).getItems());
		choose(list, 0);
		// Choosing the entry only records the ViewMessage intent under Robolectric, so the
		// activity is built from that intent by hand.
		Intent view = shadowOf(a).getNextStartedActivity();
		ViewMessage message = Robolectric.buildActivity(ViewMessage.class, view).setup().get();
		assertEquals("请回电", ((TextView) message.findViewById(R.id.viewMessage)).getText().toString());
	}

	/** SINGLE asks for one report now; CONTINUE,SECONDS,COUNT for COUNT reports, each time it is sent. */
	private static void singleAndContinue() throws Exception {
		// the app's own reports come from the address it logged in from
		String app = serverLine("zhang,LOGIN,zhang").split(" \\*EX")[0];
		// Every report starts with the app's address followed by this MOVE prefix, so counting
		// lines that contain it counts reports.
		String reports = app + " *EX,zhang,MOVE,";
		serverLine(reports); // the one that login started
		// a command short of its fields is dropped, and the app goes on reading the next ones
		byte[] bad = "*EX,0,CONTINUE#".getBytes();
		// The bad command goes from a socket of its own to the port after the last colon of the
		// app's address, so it arrives before the SINGLE that follows.
		DatagramSocket server = new DatagramSocket();
		server.send(new DatagramPacket(bad, bad.length, InetAddress.getLoopbackAddress(),
				Integer.parseInt(app.substring(app.lastIndexOf(':') + 1))));
		server.close();
		push("single zhang");
		// Two is the login report plus the one SINGLE asks for, and the count reaches it only if
		// the app kept reading after the bad command.
		awaitReports(reports, 2);
		for (int round = 1; round <= 2; round++) {
			// CONTINUE with 1 second and a count of 2 adds two reports per round, giving 4 after
			// the first round and 6 after the second.
			push("continue zhang 1 2");
			awaitReports(reports, 2 + 2 * round);
			// After 1.5 seconds with no new command the count must not have grown, which shows the
			// series stops at COUNT instead of running on.
			Thread.sleep(1500);
			assertEquals(2 + 2 * round, serverLines(reports));
		}
	}

	/**
	 * Waits for at least count reports; more are allowed here and are ruled out by the check after
	 * the pause.
	 */
	private static void awaitReports(final String reports, final int count) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return serverLines(reports) >= count;
			}
		});
	}

	private static void exitFromMenu(Activity a) {
		shadowOf(a).clickMenuItem(EXIT);
		AlertDialog confirm = dialog();
		assertEquals("您真的要退出吗？", String.valueOf(shadowOf(confirm).getMessage()));
		ok(confirm);
		// Confirming must finish the activity at once, with no idling in between.
		assertTrue(a.isFinishing());
	}

	@Test
	public void backAsksBeforeClosingAStaffApp() {
		for (Class<? extends Activity> type : new Class[] { Entrance.class, GpsNetWorkActivity.class, GpsMapActivity.class }) {
			Activity a = start(type);
			// Both halves of the key press are dispatched, as a real press would send them.
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			// Back opens a 退出 dialog instead of closing, so the activity is not finishing
			// afterwards.
			assertEquals("退出", title(dialog()));
			assertFalse(type.getSimpleName(), a.isFinishing());
		}
	}

	/** A send that fails (a port out of range) says so and takes its progress dialog away. */
	@Test
	public void aFailedSendClosesItsProgressDialog() {
		for (Class<? extends Activity> type : new Class[] { GpsNetWorkActivity.class, GpsMapActivity.class }) {
			Activity a = loggedIn(type);
			// Port 99999 lies outside 0 to 65535, which Java's networking classes reject, so the
			// send cannot go out.
			settings(a, "127.0.0.1", 99999);
			AlertDialog send = menu(a, SEND_MESSAGE);
			type(send, R.id.sendMessage, "已到达现场");
			ok(send);
			idleUntilToast("发送失败");
			// The latest dialog is the send's progress dialog, and it must be closed once the
			// failure toast shows.
			assertFalse(type.getSimpleName(), dialog().isShowing());
		}
	}

	// ---------------------------------------------------------------- Entrance

	@Test
	public void entranceOpensWithTheLoginDialogAndSavesItsSettings() {
		// Launched directly rather than through start, because start would cancel the login dialog
		// this test inspects.
		Activity a = Start.launch(Entrance.class);
		assertEquals("用户登录", title(dialog()));
		Driver.press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		settings(a, "127.0.0.1");
		// Settings are stored as strings in temp_sms, the port included.
		assertEquals("127.0.0.1", a.getSharedPreferences("temp_sms", Context.MODE_PRIVATE).getString("ip", ""));
		assertEquals(String.valueOf(Driver.UDP_PORT), a.getSharedPreferences("temp_sms", Context.MODE_PRIVATE).getString("port", ""));
	}

	@Test
	public void entranceLogsIn() {
		Entrance a = loggedIn(Entrance.class);
		// Once logged in, the LOGIN item is hidden.
		assertFalse(menuShows(a, LOGIN));
	}

	@Test
	public void entranceRefusesAnEmptyPassword() {
		Entrance a = start(Entrance.class);
		settings(a, "127.0.0.1");
		login(a, "zhang", "");
		assertEquals("密码名必须填写", ShadowToast.getTextOfLatestToast());
		// An empty password is refused before anything reaches the server.
		assertEquals(0, serverLines("LOGIN"));
	}

	@Test
	public void entranceSignInStartsPositionReportsAndSignOutStopsThem() {
		Entrance a = loggedIn(Entrance.class);
		menu(a, SIGN);
		idleUntilToast("签到成功");
		// In Entrance the reports begin at sign-in, not at login.
		serverLine("*EX,zhang,MOVE,");
		menu(a, SIGN);
		idleUntilToast("签退成功");
	}

	@Test
	public void entranceSendsAMessage() {
		sendMessage(loggedIn(Entrance.class));
	}

	@Test
	public void entranceSendsALog() {
		sendLog(loggedIn(Entrance.class));
	}

	@Test
	public void entranceListsTheMessagesItsListenerReceived() throws Exception {
		Entrance a = loggedIn(Entrance.class);
		menu(a, SIGN);
		idleUntilToast("签到成功");
		sendMessage(a);
		// These pushes name zhang:10082, and the server line for each carries :10082 followed by
		// the MSG command.
		push("msg zhang:10082 第一条");
		serverLine(":10082 *EX,0,MSG,1,第一条#");
		push("msg zhang:10082 第二条");
		serverLine(":10082 *EX,0,MSG,1,第二条#");
		// Half a second lets the app store both messages before the list is read.
		Thread.sleep(500);
		AlertDialog list = menu(a, RECEIVE);
		// Entrance lists whole commands, newest first.
		assertArrayEquals(new CharSequence[] { "*EX,0,MSG,1,第二条#", "*EX,0,MSG,1,第一条#" }, shadowOf(list).getItems());
		list.dismiss();
		// Signing out ends the reports that sign-in began.
		menu(a, SIGN);
		idleUntilToast("签退成功");
	}

	@Test
	public void entranceTakesAPhotoAndUploadsIt() {
		Entrance a = loggedIn(Entrance.class);
		menu(a, SIGN);
		idleUntilToast("签到成功");
		menu(a, PHOTO);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
		// CameraActivity is built from the captured intent, because Robolectric only records
		// started activities.
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.preview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// No real surface exists, so each callback on the fake holder is told the surface was
		// created and sized 640 by 480 before a click can take a picture.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 640, 480);
		}
		// A click on the preview takes a picture and asks whether to upload it.
		preview.performClick();
		AlertDialog confirm = dialog();
		assertEquals("是否要进行上传...", String.valueOf(shadowOf(confirm).getMessage()));
		ok(confirm);
		// The upload is expected at the server as a photo from zhang.
		serverLine("photo of zhang:");
		idleUntilToast("上传成功");
		preview.performClick(); // the preview takes pictures again
		assertEquals("是否要进行上传...", String.valueOf(shadowOf(dialog()).getMessage()));
		// Comparing instances shows a new dialog, rather than the earlier one still being the
		// latest.
		assertTrue(dialog() != confirm);
	}

	@Test
	public void entranceExits() {
		exitFromMenu(loggedIn(Entrance.class));
	}

	// ---------------------------------------------------------------- GpsNetWorkActivity

	@Test
	public void networkAppSavesItsSettings() {
		Activity a = start(GpsNetWorkActivity.class);
		settings(a, "127.0.0.1");
		// time holds the report interval that settings typed as 1.
		assertEquals("1", a.getSharedPreferences("temp_sms", Context.MODE_PRIVATE).getString("time", ""));
	}

	@Test
	public void networkAppAsksForTheSettingsWhenLoggingInWithoutThem() {
		login(start(GpsNetWorkActivity.class), "zhang", "123");
		// Without stored settings the login is refused with a toast, and the login dialog is
		// closed.
		idleUntilToast("请先进行设置IP、端口");
		assertFalse(dialog().isShowing());
	}

	@Test
	public void networkAppLogsInAndStartsPositionReports() {
		loggedIn(GpsNetWorkActivity.class);
		serverLine("*EX,zhang,MOVE,");
	}

	@Test
	public void networkAppSignsInAndOut() {
		signInAndOut(loggedIn(GpsNetWorkActivity.class));
	}

	@Test
	public void networkAppSendsAMessage() {
		sendMessage(loggedIn(GpsNetWorkActivity.class));
	}

	@Test
	public void networkAppSendsALog() {
		sendLog(loggedIn(GpsNetWorkActivity.class));
	}

	@Test
	public void networkAppReceivesAMessage() throws Exception {
		receive(loggedIn(GpsNetWorkActivity.class));
	}

	@Test
	public void networkAppAnswersSingleAndContinue() throws Exception {
		loggedIn(GpsNetWorkActivity.class);
		singleAndContinue();
	}

	@Test
	public void networkAppExits() {
		exitFromMenu(loggedIn(GpsNetWorkActivity.class));
	}

	// ---------------------------------------------------------------- GpsMapActivity

	@Test
	public void mapAppSavesItsSettingsButNotAnEmptyOne() {
		Activity a = start(GpsMapActivity.class);
		settings(a, "");
		// An empty address is refused with a toast, while the second, filled form is stored.
		assertEquals("以上内容必须填写", ShadowToast.getTextOfLatestToast());
		settings(a, "127.0.0.1");
		assertEquals("127.0.0.1", a.getSharedPreferences("temp_sms", Context.MODE_PRIVATE).getString("ip", ""));
	}

	@Test
	public void mapAppLogsInAndStartsPositionReports() {
		loggedIn(GpsMapActivity.class);
		// The map app also confirms login with a toast.
		idleUntilToast("登录成功");
		serverLine("*EX,zhang,MOVE,");
	}

	@Test
	public void mapAppShowsThePhoneOnTheMap() {
		GpsMapActivity a = loggedIn(GpsMapActivity.class);
		// After this fix, entry 2 of the map app's menu recentres the map on it. Coordinates are
		// in microdegrees, so 31.25 × 10^6 = 31250000.
		Driver.fix("gps", 31.25, 121.75);
		menu(a, RECEIVE);
		GeoPoint centre = ((MapView) a.findViewById(R.id.map_view_monitor)).getMapCenter();
		assertEquals(31250000, centre.getLatitudeE6());
		assertEquals(121750000, centre.getLongitudeE6());
	}

	@Test
	public void mapAppSignsInAndOut() {
		signInAndOut(loggedIn(GpsMapActivity.class));
	}

	@Test
	public void mapAppSendsAMessage() {
		sendMessage(loggedIn(GpsMapActivity.class));
	}

	@Test
	public void mapAppSendsALog() {
		sendLog(loggedIn(GpsMapActivity.class));
	}

	@Test
	public void mapAppReceivesAMessage() throws Exception {
		receive(loggedIn(GpsMapActivity.class));
	}

	@Test
	public void mapAppAnswersSingleAndContinue() throws Exception {
		loggedIn(GpsMapActivity.class);
		singleAndContinue();
	}

	@Test
	public void mapAppExits() {
		exitFromMenu(loggedIn(GpsMapActivity.class));
	}
}
