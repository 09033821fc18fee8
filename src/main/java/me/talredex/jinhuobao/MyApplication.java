package me.talredex.jinhuobao;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Holds the user's saved info (userkey, userid, username), the one Volley queue and the update
 * download flag, and sets up ImageLoader, which VolleyTool and the screens use.
 */
public class MyApplication extends Application {

	private SharedPreferences preferences;
	private RequestQueue mRequestQueue;
	/** 有新版本待下载 **/
	private boolean download = false;

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	/**
	 * Callers pass the values of their result maps, which hold Strings.
	 */
	public void putInfo(String key, Object value) {
		preferences.edit().putString(key, value.toString()).apply();
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	public boolean isDownload() {
		return download;
	}
}
