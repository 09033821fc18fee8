package me.talredex.jinhuobao.avtivity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.androidquery.AQuery;

import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.ToastMgr;
import me.talredex.jinhuobao.view.LoadingDialog;

/**
 * Base of the app's screens: the application, an AQuery on this screen, the shared Volley queue,
 * toasts, the loading dialog and opening screens. Subclasses that post from worker threads create
 * mHandler themselves.
 */
public abstract class BaseActivity extends Activity {
	protected MyApplication app;
	protected AQuery aq;
	protected Handler mHandler;
	protected RequestQueue mQueue;
	private LoadingDialog loadingDialog;
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getApplication();
		aq = new AQuery(this);
		mQueue = app.getRequestQueue();
	}

	/** 初始化界面 **/
	protected abstract void initview();

	public void DisPlay(String msg) {
		ToastMgr.builder.display(msg, Toast.LENGTH_SHORT, this);
	}

	public void showProgressDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.showRoundProcessDialog(R.layout.dialog_loading);
		loading = true;
	}

	/**
	 * Callers also close after replies they showed no dialog for, so this closes only a dialog
	 * this screen showed.
	 */
	public void closeProgressDialog() {
		if (loading) {
			loading = false;
			loadingDialog.closeDialog();
		}
	}

	public void openActivity(Class<?> cls) {
		openActivity(cls, null);
	}

	public void openActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
}
