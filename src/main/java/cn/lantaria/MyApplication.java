/*
 * Holds a single WindowManager.LayoutParams created with the application; the getter returns that
 * same instance, so changes made through it are shared by every caller.
 */
package cn.lantaria;

import android.app.Application;
import android.view.WindowManager;

/**
 * 应用对象，保存悬浮窗的布局参数
 */
public class MyApplication extends Application {

	private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

	public WindowManager.LayoutParams getMywmParams() {
		return wmParams;
	}
}
