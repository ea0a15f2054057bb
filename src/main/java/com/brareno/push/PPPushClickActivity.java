/*
 * A screen that closes as soon as it starts. While it is being destroyed, it forwards the
 * push_click_info extra of the intent that launched it to PPReceiver, as a com.brareno.push.click
 * broadcast.
 */
package com.brareno.push;

import android.app.Activity;
import android.content.Intent;

import com.brareno.PPReceiver;
import com.brareno.ui.PPAppUtil;

public class PPPushClickActivity extends Activity {

	@Override
	protected void onDestroy() {
		Intent intent = new Intent(this, PPReceiver.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("com.brareno.push.click");
		intent.putExtra("push_click_info", getIntent().getStringExtra("push_click_info"));

		System.out.println("is app foreground: " + PPAppUtil.isAppForeground(this));
		sendBroadcast(intent);
		super.onDestroy();
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Calling finish here leads to onDestroy, which sends the broadcast, so the screen never
		// stays visible.
		finish();
	}


}
