/*
 * Checks the server for a newer app version and, when one exists, shows a non-cancelable dialog
 * that can start a download service. upapp fills params and runs the request on a background
 * thread. The result comes back to mHandler on the main thread, which compares the installed
 * version code with the server's code. When intentactivity is "firstactivity", the up-to-date
 * path, the server-error path and both dialog buttons end by opening MainActivity and finishing.
 * isDestroy follows onStart/onStop to gate starting the service, and conn and callback link the
 * bound service back here.
 */
package me.talredex.jinhuobao.avtivity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import me.talredex.jinhuobao.Control.PersonControl;
import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.Tools;
import me.talredex.jinhuobao.avtivity.MainActivity;
import me.talredex.jinhuobao.service.DownloadService;

public class UpdateActivity extends Activity {
	String TAG = "UpdateActivity";
	private Activity mActivity;
	private Button btn_cancel;
	protected AlertDialog dlg_msg;
	public static MyApplication app;
	private HashMap<String, String> params = new HashMap<>();

	/**
	 * True between onStart and onStop, despite its name; the service is only started while this is
	 * true.
	 */
	private boolean isDestroy = true;
	/**
	 * Message codes sent from runnable_version to mHandler; TRUE_version is a switch case label,
	 * so it must stay a compile-time constant.
	 */
	final int TRUE_version = 200;
	private final int FALSE_version = 202;
	/**
	 * Set to true once the version is found current or the user presses either dialog button.
	 */
	protected boolean flag = false;
	/**
	 * The value "firstactivity" makes each resolved outcome move on to MainActivity.
	 */
	private String intentactivity = "";

	private DownloadService.DownloadBinder binder;

	private boolean isBinded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getApplication();
		// Built once and reused; showMsgDialog's isShowing check keeps a second result from
		// opening it twice.
		dlg_msg = new AlertDialog.Builder(this).create();
	}

	/**
	 * 升级
	 * 
	 * @param activity
	 */
	public void upapp(String activity) {
		// params is rebuilt before the thread starts because runnable_version reads it from that
		// thread.
		this.intentactivity = activity;
		params.clear();
		params.put("os", "android");
		params.put("version", Tools.getVersionCode(this) + "");
		new Thread(runnable_version).start();
	}

	Runnable runnable_version = new Runnable() {

		@Override
		public void run() {
			// Runs off the main thread; a null result is reported as FALSE_version.
			HashMap<String, Object> result = PersonControl
					.GetVersionCode(params);
			Message msg = mHandler.obtainMessage();
			if (result != null) {
				// 正确返回
				msg.what = TRUE_version;
				msg.obj = result;
				mHandler.sendMessage(msg);
			} else {
				// 获取失败
				msg.what = FALSE_version;
				mHandler.sendMessage(msg);
			}

		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TRUE_version:
				// msg.obj返回从服务器里解析出来的结果
				// key为 result 类型为boolean
				// 为true表示调用成功 false 表示失败
				// 如果result为true 含code、url、note
				// 如果result为false key为error
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				// 服务器返回成功
				if ((Boolean) result.get("result")) {
					// Example: installed code 5 and server code "6" give 5 < 6, so the dialog is
					// shown; server code "5" gives the toast. A non-numeric code makes parseInt
					// throw.
					if (Tools.getVersionCode(UpdateActivity.this) < Integer
							.parseInt(result.get("code").toString())) {
						// 版本不对 更新
						String versionAddress = result.get("url").toString();
						// 应用介绍
						String instructions = result.get("note").toString();
						Log.i("VERSIONCODE", Tools.getVersionCode(UpdateActivity.this)+"");
						// This flag is checked again by the OK button and by onNewIntent before
						// the service is started.
						app.setDownload(true);
						try {
							showMsgDialog(UpdateActivity.this, versionAddress,
									instructions);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(UpdateActivity.this, "当前是最新版本",
								Toast.LENGTH_SHORT).show();
						flag = true;
						if (intentactivity.equals("firstactivity")) {
							// Created on the main thread; the 2000 ms delay leaves the toast
							// visible before MainActivity opens.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// 延迟2秒进入下一界面
									Intent it = new Intent();
									it.setClass(UpdateActivity.this,
											MainActivity.class);
									startActivity(it);
									finish();
								}
							}, 2000);
						}
					}
				} else {
					// 失败
					Toast.makeText(UpdateActivity.this,
							result.get("error").toString(), Toast.LENGTH_SHORT)
							.show();
					if (intentactivity.equals("firstactivity")) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// 延迟2秒进入下一界面
								Intent it = new Intent();
								it.setClass(UpdateActivity.this,
										MainActivity.class);
								startActivity(it);
								finish();
							}
						}, 2000);
					}
				}
				break;

			}
		}
	};

	/**
	 * 显示升级对话框
	 * 
	 * @param activity
	 * @param versionAddress
	 *            下载地址
	 * @param instructions
	 *            更新说明
	 * @throws UnsupportedEncodingException
	 */
	public void showMsgDialog(Activity activity, final String versionAddress,
			String instructions) throws UnsupportedEncodingException {
		mActivity = activity;
		if (!dlg_msg.isShowing()) {
			dlg_msg.show();
			// The custom layout is installed after show(), and its views are looked up from the
			// dialog only after that.
			dlg_msg.setCancelable(false);
			dlg_msg.setContentView(R.layout.msg_dialog);
			TextView content = (TextView) dlg_msg.findViewById(R.id.content);
			// Reverses text whose UTF-8 bytes were read as ISO8859-1: for example, "é" arriving as
			// "Ã©" becomes bytes C3 A9, which decode back to "é".
			byte[] b = instructions.getBytes("ISO8859-1");
			content.setText("有新版本发布,请下载安装\n" + new String(b, "utf-8"));
			btn_cancel = (Button) dlg_msg.findViewById(R.id.btn_cancel);
			dlg_msg.findViewById(R.id.btn_ok).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							flag = true;
							if (dlg_msg.isShowing()) {
								dlg_msg.cancel();
								dlg_msg.dismiss();
							}

							// startService keeps the service running on its own, and binding
							// through the application context keeps the connection alive after
							// finish() below.
							if (isDestroy && app.isDownload()) {
								Intent it = new Intent(mActivity,
										DownloadService.class).putExtra("url",
										versionAddress);
								startService(it);
								getApplicationContext().bindService(it, conn,
										Context.BIND_AUTO_CREATE);
							}
							if (intentactivity.equals("firstactivity")) {
								// 进入主界面
								Intent it = new Intent();
								it.setClass(UpdateActivity.this,
										MainActivity.class);
								startActivity(it);
								finish();
							}
						}
					});
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					flag = true;
					if (dlg_msg.isShowing()) {
						dlg_msg.cancel();
						dlg_msg.dismiss();
					}
					if (intentactivity.equals("firstactivity")) {
						// 进入主界面
						Intent it = new Intent();
						it.setClass(UpdateActivity.this, MainActivity.class);
						startActivity(it);
						finish();
					}
				}
			});

		}
	}

	ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The callback is registered before start() so that results from the service can reach
			// this activity.
			binder = (DownloadService.DownloadBinder) service;
			isBinded = true;
			binder.addCallback(callback);
			binder.start();
		}
	};

	private ICallbackResult callback = new ICallbackResult() {
		@Override
		public void OnBackResult(Object result) {
			// "finish" closes this activity; any other result is cast to Integer and sent to
			// mHandler as the message code, so a different type throws here.
			if ("finish".equals(result)) {
				finish();
			} else {
				int i = (Integer) result;
				mHandler.sendEmptyMessage(i);
			}
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The intent here carries no "url" extra, unlike the one built by the OK button.
		if (isDestroy && app.isDownload()) {
			Intent it = new Intent(UpdateActivity.this, DownloadService.class);
			startService(it);
			getApplicationContext().bindService(it, conn,
					Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		isDestroy = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isDestroy = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds through the application context because the binding was made through it.
		if (isBinded)
			getApplicationContext().unbindService(conn);

		// The service is stopped only when the binder reports it canceled; otherwise it keeps
		// running after this activity is gone.
		if (binder != null && binder.isCanceled()) {
			final Intent it = new Intent(UpdateActivity.this,
					DownloadService.class);
			stopService(it);
		}
	}

	/**
	 * Implemented by callback; the service reports either "finish" or an Integer code through it.
	 */
	public interface ICallbackResult {
		void OnBackResult(Object result);
	}
}
