package cn.lantaria.util;

import android.app.Activity;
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
        // A toast needs a Looper on the calling thread. loop() blocks until that looper quits, so
        // stop() runs only afterwards.
        Looper.prepare(); 
        Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show(); 
        Looper.loop(); 
        ToastThread.this.stop();
   } 
}
