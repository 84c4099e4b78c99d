package cn.lantaria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the apps as a user does, against the platform stand-in (stubs/server) run as its own process. */
public class Driver {

	public static final int UDP_PORT = Integer.getInteger("server.udp.port", 19090);

	private static Process server;
	private static Writer serverInput;
	private static final List<String> serverOutput = new ArrayList<String>();

	public static void startServer() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "-cp", "target/classes", "server.GpsServer", String.valueOf(UDP_PORT),
				"stubs/server/gps-data.txt").redirectErrorStream(true).start();
		serverInput = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		synchronized (serverOutput) {
			serverOutput.clear();
		}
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
		reader.setDaemon(true);
		reader.start();
		serverLine("GPS server:");
	}

	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/** Waits for a line of the server's output that holds all the given parts, and returns it. */
	public static String serverLine(final String... parts) {
		final String[] found = new String[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (serverOutput) {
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
		serverInput.write(line + "\n");
		serverInput.flush();
	}

	/** Runs the main looper until the condition holds (background threads do the network work). */
	public static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				if (Looper.getMainLooper() != null) {
					shadowOf(Looper.getMainLooper()).idle();
				}
				if (condition.call()) {
					return;
				}
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void idleUntilToast(final String text) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	public static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits until a dialog other than the given one is showing, and returns it. */
	public static AlertDialog newDialog(final Dialog old) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != old && d != null && d.isShowing();
			}
		});
		return dialog();
	}

	public static String title(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	public static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	public static void press(AlertDialog dialog, int which) {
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

	public static void fix(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
		shadowOf(lm).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
