package me.talredex.jinhuobao.Tools;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import me.talredex.jinhuobao.R;

/**
 * 图片显示配置
 */
public class ImageLoaderConfig {

	/**
	 * @param isShowDefault icon3 shows while loading, for an empty address and on failure
	 */
	public static DisplayImageOptions initDisplayOptions(boolean isShowDefault) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
		if (isShowDefault) {
			builder.showImageOnLoading(R.drawable.icon3)
					.showImageForEmptyUri(R.drawable.icon3)
					.showImageOnFail(R.drawable.icon3);
		}
		return builder.build();
	}
}
