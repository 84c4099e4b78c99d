/*
 * A thread that prepares its own Looper, calls handleMessage directly on this thread with flag in
 * arg1 and the dialog in obj, then loops until that looper quits.
 */
package cn.lantaria.util;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ProgressThread extends Thread {
	
	private Handler mHandler;
	private ProgressDialog pd;
	private int flag;
	
	public ProgressThread(Handler mHandler, ProgressDialog pd, int flag) {
		this.pd = pd;
		this.mHandler = mHandler;
		this.flag = flag;
	}

	@Override
	public void run() {
		Looper.prepare();
		Message message = new Message();
		
		message.arg1 = flag;
		message.obj = pd;
		
		mHandler.handleMessage(message);
		Looper.loop();
	}
}
