/*
 * A plain View subclass with only the context constructor.
 */
package cn.lantaria;

import android.content.Context;
import android.view.View;

/**
 * 悬浮窗视图
 */
public class FloatView extends View {

	public FloatView(Context context) {
		super(context);
	}
}
