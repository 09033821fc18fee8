package me.talredex.jinhuobao.Tools;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast at a time: a new message replaces the one still showing. Call on the main thread.
 */
public class ToastMgr {

	public static final ToastMgr builder = new ToastMgr();
	private Toast toast;

	public void display(CharSequence text, int duration, Context context) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context.getApplicationContext(), text, duration);
		toast.show();
	}
}
