/*
 * Collects registration fields and submits them off the main thread. register(View) checks that
 * all four fields are non-empty and that both passwords match, fills params, and starts runnable.
 * The runnable calls PersonControl.userRegister and posts TRUE with the result, or FALSE on null,
 * to handler. handleMessage runs on the thread that created handler in onCreate; on success it
 * stores the returned key, userid and username through app.putInfo and closes the screen.
 */
package me.talredex.jinhuobao.avtivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

import me.talredex.jinhuobao.Control.PersonControl;
import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Constants;

public class RegisterActivity extends BaseActivity implements Handler.Callback {
	// 消息传递
	private Handler handler;
	

	// 注册请求有返回
	private final int TRUE = 200;
	// 注册请求失败
	private final int FALSE = 404;
	private HashMap<String, String> params;

	/**
	 * Assigned in onCreate from getApplication() and used to save the returned login data.
	 */
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		app = (MyApplication) getApplication();
		handler = new Handler(this);
		params = new HashMap<String, String>();
		initview();
	}

	@Override
	protected void initview() {
		// 取消注册
		this.findViewById(R.id.img_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
	}

	/**
	 * Takes a View, the signature Android uses for a click handler set on a view.
	 */
	public void register(View view) {

		EditText edUsername = (EditText) findViewById(R.id.txt_username);
		EditText edPassword = (EditText) findViewById(R.id.txt_password);
		EditText edApassowrd = (EditText) findViewById(R.id.txt_agin_password);
		EditText edEmail = (EditText) findViewById(R.id.txt_email);

		String username = edUsername.getText().toString();
		String password = edPassword.getText().toString();
		String apassword = edApassowrd.getText().toString();
		String email = edEmail.getText().toString();

		// The checks compare with "" without trimming, so a field holding only spaces counts as
		// filled.
		if (!username.equals("") && !password.equals("") && !apassword.equals("")
				&& !email.equals("")) {
			if (!password.equals(apassword)) {
				DisPlay("俩次输入的密码不一致");
			} else {
				// 获取数据发送请求注册
				params.put("client", "android");
				params.put("username", username);
				params.put("password", password);
				params.put("password_confirm", apassword);
				params.put("email", email);
				params.put("cid", Constants.CLIENTID);
				new Thread(runnable).start();
			}
		} else {
			DisPlay("请将信息填写完整");
		}

	}

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			HashMap<String, Object> result = PersonControl.userRegister(params);
			Message msg = handler.obtainMessage();
			if (result != null) {
				msg.what = TRUE;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				msg.what = FALSE;
				handler.sendMessage(msg);
			}
		}
	};

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case TRUE: {
			HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
			// The "result" entry must be a Boolean; on false, the server's "error" text is shown
			// and the screen stays open.
			boolean success = (Boolean) result.get("result");
			if (success) {

				app.putInfo("userkey", result.get("key"));
				app.putInfo("userid", result.get("userid"));
				app.putInfo("username", result.get("username"));
				DisPlay("注册成功");
				finish();
			} else {
				DisPlay(result.get("error").toString());
			}
			break;
		}
		// FALSE means userRegister returned null, which is reported to the user as a network
		// error.
		case FALSE:
			DisPlay("网络异常");
			break;
		}
		return false;
	}
}
