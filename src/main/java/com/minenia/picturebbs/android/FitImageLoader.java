/*
 * Loads a bitmap on a background thread, sized to a target pixel width and height read from the
 * Bundle. A local file path wins; the network path is used only when the file path is empty,
 * fetched synchronously through the shared ImageLoader and then passed through
 * MediaUtils326.fitBitmap.
 */
package com.minenia.picturebbs.android;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evrofen.lib.base.MediaUtils326;

public class FitImageLoader extends AsyncTaskLoader<Bitmap> {
	static final String KEY_IMG_PATH = "path";
	static final String KEY_W_PX = "wpx";
	static final String KEY_H_PX = "hpx";
	static final String KEY_NET_PATH = "netpath";

	private final String mImgPath;
	private final String mNetPath;
	private final int mWpx;
	private final int mHpx;
	private ImageLoader mImageLoader;
	
	public FitImageLoader(Context context, Bundle arg) {
		super(context);	
		
		mImgPath = arg.getString(KEY_IMG_PATH);
		mNetPath = arg.getString(KEY_NET_PATH);
		// Bundle.getInt yields 0 when a key is absent, so a missing size arrives as 0.
		mWpx = arg.getInt(KEY_W_PX);
		mHpx = arg.getInt(KEY_H_PX);
	}

	@Override
	public Bitmap loadInBackground() {
		Bitmap bmp = null;
		
		// TextUtils.isEmpty is true for both null and "", so either skips this branch.
		if (!TextUtils.isEmpty(mImgPath)) {
			bmp = MediaUtils326.fitLoadBitmap(mImgPath, mWpx, mHpx, 1, true, false);
		} else if (!TextUtils.isEmpty(mNetPath)) {
			mImageLoader = ImageLoader.getInstance();
			// Caching is turned off in memory and on disk, and decoding downsamples only by powers
			// of two.
			DisplayImageOptions diOp = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisc(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
			bmp = mImageLoader.loadImageSync(mNetPath, diOp);
			
			bmp = MediaUtils326.fitBitmap(bmp, mWpx, mHpx, 1, true);
		}
		// Stays null when both paths are empty.
		return bmp;
	}
}
