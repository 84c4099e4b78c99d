/*
 * A thread that only posts to the activity's UI thread, which then shows an AlertDialog with the
 * message and an OK button; the thread ends right after posting.
 */
package cn.lantaria.util;

import android.app.Activity;
import android.app.AlertDialog;

import cd.cn.lantaria.R;

/**
 * 在界面线程上弹出提示对话框，供后台线程（如UDP监听）使用
 */
public class ShowDialogThread extends Thread {

	private Activity activity;
	private String msg;

	public ShowDialogThread(String msg, Activity activity) {
		this.msg = msg;
		this.activity = activity;
	}

	public void run() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// A null button listener means OK just closes the dialog.
				new AlertDialog.Builder(activity).setMessage(msg)
						.setPositiveButton(R.string.okText, null).show();
			}
		});
	}
}
