/*
 * Test helpers that run a server.GpsServer child process for each test and work the apps' menus,
 * dialogs and map under Robolectric. The Server rule starts the process, and a daemon thread
 * copies its output into serverOutput; serverLine and serverLines search that shared list, and
 * push writes to the process's input. idleUntil is the one waiting loop: it runs the main looper
 * and polls a condition. The dialog helpers idle the looper around each click, so UI work posted
 * by one step has run before the next. Static fields of the staff apps are reset before each test
 * because they outlive a single activity.
 */
package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import cd.cn.lantaria.R;

import cn.lantaria.monitor.Entrance;
import cn.lantaria.monitor.GpsMapActivity;
import cn.lantaria.monitor.GpsNetWorkActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the apps as a user does, against the platform stand-in (stubs/server) run as its own process. */
public class Driver {

	/**
	 * Port given to the server process and targeted by tests that send UDP; set -Dserver.udp.port
	 * to change it.
	 */
	public static final int UDP_PORT = Integer.getInteger("server.udp.port", 19090);

	private static Process server;
	private static Writer serverInput;
	/**
	 * Every line the current server process has printed, guarded by its own monitor since the
	 * reader thread adds while tests search.
	 */
	private static final List<String> serverOutput = new ArrayList<String>();

	/** A fresh stand-in process for each test, so that each starts from the data file. */
	public static class Server extends ExternalResource {
		/**
		 * Runs before each test: a new process and reset statics, so state from an earlier test
		 * can't leak in.
		 */
		protected void before() throws Exception {
			startServer();
			resetStaffApps();
		}

		protected void after() {
			// Tests may call this themselves to make the platform unreachable; destroy and waitFor
			// on an ended process return at once.
			server.destroy();
			try {
				// waitFor makes sure the process has ended before the next test starts another on
				// the same port.
				server.waitFor();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void startServer() throws Exception {
		// Uses the java binary of the running JVM, so the server runs on the same Java as the
		// tests.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Arguments are the UDP port and the data file the server loads; stderr is merged so one
		// reader sees both streams.
		server = new ProcessBuilder(java, "-cp", "target/classes", "server.GpsServer", String.valueOf(UDP_PORT),
				"stubs/server/gps-data.txt").redirectErrorStream(true).start();
		serverInput = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		synchronized (serverOutput) {
			// Lines of the previous process are dropped so searches see only this one.
			serverOutput.clear();
		}
		// Copies each output line into serverOutput and echoes it with a [server] prefix; it ends
		// when the stream closes.
		Thread reader = new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) {
						System.out.println("[server] " + line);
						synchronized (serverOutput) {
							serverOutput.add(line);
						}
					}
				} catch (Exception e) {
				}
			}
		};
		// Daemon, so a process that never closes its output doesn't keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// Blocks until the server prints its start line, so tests don't talk to it before it is
		// ready.
		serverLine("GPS server:");
	}

	/** Waits for a line of the server's output that holds all the given parts, and returns it. */
	public static String serverLine(final String... parts) {
		// One-slot array lets the callback hand the line back.
		final String[] found = new String[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (serverOutput) {
					// Searches every line since the start, not only new ones, so a line printed
					// before the call still matches; the first matching line is returned.
					for (String line : serverOutput) {
						boolean all = true;
						for (String part : parts) {
							all &= line.contains(part);
						}
						if (all) {
							found[0] = line;
							return true;
						}
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/**
	 * Counts matching lines at this moment, without waiting; e.g. two lines holding sid: 1&101
	 * give 2.
	 */
	public static int serverLines(String part) {
		int n = 0;
		synchronized (serverOutput) {
			for (String line : serverOutput) {
				n += line.contains(part) ? 1 : 0;
			}
		}
		return n;
	}

	/** A push typed on the server's standard input. */
	public static void push(String line) throws Exception {
		// A newline ends the command, and flush makes the server read it at once.
		serverInput.write(line + "\n");
		serverInput.flush();
	}

	/** Runs the main looper until the condition holds (background threads do the network work). */
	public static void idleUntil(Callable<Boolean> condition) {
		// A 15-second limit for the whole wait.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				if (Looper.getMainLooper() != null) {
					// Runs main-thread work posted by background threads before each check.
					shadowOf(Looper.getMainLooper()).idle();
				}
				if (condition.call()) {
					return;
				}
				// An AssertionError is not an Exception, so this one passes the catch unchanged;
				// other failures are wrapped.
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits until a toast with exactly this text has been shown.
	 */
	public static void idleUntilToast(final String text) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	public static AlertDialog dialog() {
		// Idles first so a dialog posted by the last step is already showing.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static String title(AlertDialog dialog) {
		// String.valueOf gives the text null when the dialog has no title.
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	public static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	public static void press(AlertDialog dialog, int which) {
		// Idles after the click so the button's handler and what it posts have run.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void ok(AlertDialog dialog) {
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	public static void choose(AlertDialog dialog, int item) {
		shadowOf(dialog).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Menu 登录, then the given choice: 0 企业登录, 1 个人登录, 2 上传定位数据 (GpsMobile, GpsWebMap). */
	public static AlertDialog menuChoice(Activity a, int which) {
		// The second menu item opens a choice list; choose then opens the form that is returned.
		shadowOf(a).clickMenuItem(1);
		choose(dialog(), which);
		return dialog();
	}

	/** Enterprise login on the given server version, then the given vehicles ticked in the tree and selected. */
	public static void enterpriseLogin(Activity a, int version, int[][] ticks) {
		AlertDialog login = menuChoice(a, 0);
		((Spinner) login.findViewById(R.id.serverVesion)).setSelection(version);
		// Idles so the server spinner follows the new version choice before it is checked.
		dialog();
		// Version 0 is the new server, 1 the old one.
		assertEquals(version == 0 ? "演示平台" : "演示平台（旧版）", ((Spinner) login.findViewById(R.id.serverSpinner)).getSelectedItem());
		type(login, R.id.userNameEditText, "admin");
		type(login, R.id.userPwdEditText, "123456");
		ok(login);
		// Login runs off the UI thread; waits until the vehicle tree dialog appears.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "所有车辆".equals(title(dialog()));
			}
		});
		AlertDialog tree = dialog();
		ExpandableListView list = (ExpandableListView) shadowOf(tree).getView();
		// Each tick is {group, child}; getChildView builds a fresh CheckBox tied to the adapter's
		// selected list, so clicking it toggles the selection without the box being on screen.
		for (int[] tick : ticks) {
			((CheckBox) list.getExpandableListAdapter().getChildView(tick[0], tick[1], false, null, list)).performClick();
		}
		// OK takes the ticked vehicles as the selection.
		ok(tree);
	}

	public static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location location(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** A new fix, handed to the location listeners. */
	public static void fix(String provider, double lat, double lng) {
		// Delivered to the registered listeners, then the looper runs what they post.
		shadowOf(locationManager()).simulateLocation(location(provider, lat, lng));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The provider's last known position, as the phone had it before the app started. */
	public static void lastFix(String provider, double lat, double lng) {
		// Only stored; no listener is called.
		shadowOf(locationManager()).setLastKnownLocation(provider, location(provider, lat, lng));
	}

	/** The staff apps keep their login and sign-in state in statics, as the process would between starts. */
	private static void resetStaffApps() throws Exception {
		// Static flags persist across tests in one JVM, so each test starts logged out and not
		// signed in.
		for (Class<?> app : new Class<?>[] { Entrance.class, GpsNetWorkActivity.class, GpsMapActivity.class }) {
			setStatic(app, "isLogin", false);
			setStatic(app, "isSign", false);
		}
		// Entrance gets an empty list, GpsMapActivity none.
		setStatic(Entrance.class, "list", new LinkedList<String>());
		setStatic(GpsMapActivity.class, "list", null);
		for (Class<?> app : new Class<?>[] { GpsNetWorkActivity.class, GpsMapActivity.class }) {
			// The items arrays are static and shared, so their first entry is put back to 员工签到
			// before each test.
			Field items = app.getDeclaredField("items");
			items.setAccessible(true);
			((String[]) items.get(null))[0] = "员工签到";
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		// setAccessible reaches private fields; the null target works because the fields are
		// static.
		field.setAccessible(true);
		field.set(null, value);
	}
}
