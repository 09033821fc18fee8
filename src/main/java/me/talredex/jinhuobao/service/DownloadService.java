package me.talredex.jinhuobao.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.Tools.Loger;
import me.talredex.jinhuobao.avtivity.base.UpdateActivity;
import me.talredex.jinhuobao.config.Constants;

/**
 * Downloads the file at the intent's "url" into Constants.BASE_PATH. The callback gets the percent
 * done (Integer) and "finish" at the end, on the main thread. A failed download is canceled; a
 * finished one opens the file for installation and stops the service.
 */
public class DownloadService extends Service {
	private static final String TAG = "DownloadService";
	private String url;
	private UpdateActivity.ICallbackResult callback;
	private Thread thread;
	private volatile boolean canceled = false;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final DownloadBinder binder = new DownloadBinder();

	public class DownloadBinder extends Binder {

		public void addCallback(UpdateActivity.ICallbackResult callback) {
			DownloadService.this.callback = callback;
		}

		/** Starts the download unless one is running or no url was given. */
		public void start() {
			if (url == null || (thread != null && thread.isAlive())) {
				return;
			}
			canceled = false;
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					download();
				}
			});
			thread.start();
		}

		public boolean isCanceled() {
			return canceled;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		takeUrl(intent);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		takeUrl(intent);
		return binder;
	}

	/** An intent without "url" keeps the one given before. */
	private void takeUrl(Intent intent) {
		if (intent != null && intent.getStringExtra("url") != null) {
			url = intent.getStringExtra("url");
		}
	}

	private void download() {
		File file = new File(getFolder(), fileName(url));
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int percent = -1;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					if (length > 0 && done * 100 / length != percent) {
						percent = (int) (done * 100 / length);
						report(percent);
					}
				}
			} finally {
				out.close();
				in.close();
				conn.disconnect();
			}
			((MyApplication) getApplication()).setDownload(false);
			report("finish");
			startActivity(new Intent(Intent.ACTION_VIEW)
					.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			stopSelf();
		} catch (Exception e) {
			Loger.e(TAG, e);
			file.delete();
			canceled = true;
		}
	}

	/** The last part of the url's path names the file. */
	private static String fileName(String url) {
		String path = Uri.parse(url).getLastPathSegment();
		return path == null ? "update.apk" : path;
	}

	/** Constants.BASE_PATH, or the app's own folders when that cannot be written. */
	private File getFolder() {
		File dir = new File(Constants.BASE_PATH);
		if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
			return dir;
		}
		dir = getExternalFilesDir(null);
		return dir != null && dir.canWrite() ? dir : getFilesDir();
	}

	private void report(final Object result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.OnBackResult(result);
				}
			}
		});
	}
}
