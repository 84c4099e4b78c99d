/*
 * Launches an activity the way the launcher would and renders its visible text as a plain string.
 * It serves the command line through the start test and other tests that compare screens. launch
 * idles the main looper, so work posted while starting has run before screen reads the window.
 * screen walks the window's views through the recursive describe, then the latest showing dialog,
 * then the last toast.
 */
package cn.lantaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts one of the app's programs under Robolectric, its host here, and prints what its screen shows:
 * mvn -q test -Dtest=Start -Dactivity=cn.lantaria.inside.GpsMobile
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The activity property must name an Activity subclass; otherwise asSubclass throws
		// ClassCastException.
		System.out.println(screen(launch(Class.forName(System.getProperty("activity")).asSubclass(Activity.class))));
	}

	/** Launches the activity as the launcher does. */
	public static Activity launch(Class<? extends Activity> type) {
		// The component uses the cd.cn.lantaria package name, the one R belongs to, together with
		// the class's full Java name.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("cd.cn.lantaria", type.getName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Idling runs everything posted during setup, so dialogs and toasts shown at start are
		// part of the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The text on the screen: the window's views, the dialog on top and the last toast. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder("=== " + activity.getClass().getName() + "\n");
		describe(activity.getWindow().getDecorView(), sb);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("--- dialog: ").append(shadowOf(dialog).getTitle()).append("\n");
			describe(dialog.getWindow().getDecorView(), sb);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			sb.append("--- toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		}
		return sb.toString();
	}

	private static void describe(View view, StringBuilder sb) {
		// An invisible view hides its whole subtree, because returning here also skips its
		// children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			sb.append("[web page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append("]\n");
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint in parentheses, and one with neither text nor hint
			// prints nothing.
			if (text.getText().length() > 0 || text.getHint() != null) {
				sb.append(text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")").append("\n");
			}
		} else if (view.getClass().getName().startsWith("cn.lantaria")) {
			// Other views from the app's own packages print their simple class name in brackets,
			// such as [Map].
			sb.append("[").append(view.getClass().getSimpleName()).append("]\n");
		}
		// Children are still visited after a WebView or app view line, in child order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
