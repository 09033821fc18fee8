/*
 * Turns a parsed server response into a login state: only a "login" entry whose text is "0" marks
 * the user as logged out.
 */
package me.talredex.jinhuobao.config;

import android.app.Activity;

import java.util.HashMap;

public class Keyresult {
	private Boolean islogin;
	private Activity acitvity;

	public Keyresult(HashMap<String, Object> result, Activity activity) {
		if (result.containsKey("login")
				&& result.get("login").toString().equals("0")) {
			islogin = false;
		} else
			islogin = true;
		this.acitvity = activity;
	}

	public Boolean isLogin() {
		return islogin;
	}

	public Activity getAcitvity() {
		return acitvity;
	}

}
