package cn.lantaria.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastThread extends Thread { 
	
	private Activity activity; 
	private String msg; 
	
	public ToastThread(String msg, Activity activity) {
		this.msg = msg;
		this.activity = activity; 
	}
	
    public void run() { 
        // A toast needs a Looper on the calling thread. loop() blocks until that looper quits, which
        // it does once the toast has had its time on screen; the thread then ends.
        Looper.prepare(); 
        Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show(); 
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Looper.myLooper().quit();
            }
        }, 4000);
        Looper.loop(); 
   } 
}
