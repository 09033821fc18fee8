/*
 * Builds Universal Image Loader display options and uses them to load a URL into an ImageView
 * found by id inside a parent view. The options show icon3 while loading and on failure, cache in
 * memory and on disk, and decode as RGB_565, which uses two bytes per pixel.
 */
package me.talredex.jinhuobao.Tools;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import me.talredex.jinhuobao.R;

/**
 * 图片工具类
 */
public class VolleyTool {

	private static VolleyTool mInstance = null;

	/**
	 * 获取图片加载配置
	 *
	 * */
	public static DisplayImageOptions getOptions(){
		// A new options object is built on every call, including each setImage.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon3)
				.showImageOnFail(R.drawable.icon3)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		return options;
	}

	/**
	 * 用ImageLoader加载图片
	 *
	 * @param vId
	 *            组件id
	 * @param url
	 *            图片路径
	 */
	public static void setImage(View v, int vId, String url) {

		ImageView mImageView = (ImageView) v.findViewById(vId);
		ImageLoader.getInstance().displayImage(url, mImageView,getOptions());
	}

}
