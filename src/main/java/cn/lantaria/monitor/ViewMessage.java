/*
 * Shows the text from the launching intent's message extra in a single text view.
 */
package cn.lantaria.monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cd.cn.lantaria.R;

public class ViewMessage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewmessage);
		TextView tv = (TextView)findViewById(R.id.viewMessage);
		Intent it = getIntent();
		// getStringExtra returns null when the extra is absent.
		String message = it.getStringExtra("message");
		tv.setText(message);
	}
}
