/*
 * Fills in the on-device copies of one SharedData record's images and writes the record back
 * through the content provider, running on a loader's background thread. The constructor takes the
 * record, a save directory and a page position from the args Bundle. loadInBackground downloads a
 * missing medium or thumbnail image with downloadAndSave, updates the provider row, and returns
 * the position and the updated record so the caller can tell which page the result belongs to.
 */
package com.minenia.picturebbs.android;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrofen.lib.base.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PictureViewMySharedUpdater extends AsyncTaskLoader<Bundle> {
	static final String KEY_PAGE_POSITION = "pagepos";
	static final String KEY_SHARE_DATA = "sharedata";
	static final String KEY_SAVE_PATH = "savepath";

	private SharedData mSd;
	private int mPos;
	private String mSaveDir;
	private Context mContext;
	
	public PictureViewMySharedUpdater(Context context, Bundle args) {
		super(context);
		mContext = context;
		if(args != null){
			mSd = args.getParcelable(KEY_SHARE_DATA);
			mSaveDir = args.getString(KEY_SAVE_PATH);
			mPos = args.getInt(KEY_PAGE_POSITION);
		}
		Log.d("PictureViewMySharedUpdater Constractor", mPos);
	}

	@Override
	public Bundle loadInBackground() {
		Log.d("PictureViewMySharedUpdater loadInBackground", mPos);
		StringBuilder sb = new StringBuilder();
		// Downloads are tried only with a save directory and a positive chip id, since both go
		// into the file name. A device path that is already set is kept and not downloaded again.
		if (!TextUtils.isEmpty(mSaveDir) && mSd.mCruiseChipId > 0) {
			if (TextUtils.isEmpty(mSd.mDevMediumPath)) {
				// For save directory "/x" and chip id 42 the path is "/x", a separator,
				// DEV_MEDIUM_PREFIX and "42.jpg". If the download fails the path goes back to
				// empty, so no path is stored for a file that was not fully saved.
				mSd.mDevMediumPath = sb.append(mSaveDir)
						.append(File.separator).append(CruiseConfig.DEV_MEDIUM_PREFIX)
						.append(mSd.mCruiseChipId).append(".jpg").toString();
				if (!downloadAndSave(mSd.mNetMediumPath, mSd.mDevMediumPath)) {
					Log.d("PictureViewMySharedUpdater Medium Download Error:", mPos);
					mSd.mDevMediumPath = "";
				}
			}
			if (TextUtils.isEmpty(mSd.mDevThumbnailPath)) {
				// The builder may still hold the medium path, and clearing it keeps the thumbnail
				// path from being appended to it.
				sb.setLength(0);
				mSd.mDevThumbnailPath = sb.append(mSaveDir)
						.append(File.separator).append(CruiseConfig.DEV_SMALL_PREFIX)
						.append(mSd.mCruiseChipId).append(".jpg").toString();
				if (!downloadAndSave(mSd.mNetThumbnailPath,
						mSd.mDevThumbnailPath)) {
					Log.d("PictureViewMySharedUpdater Small Download Error:", mPos);
					mSd.mDevThumbnailPath = "";
				}
			}
		}

		// mSdをDBにupdate
		if (mSd.mId > 0 && mSd.mCruiseChipId > 0) {
			ContentValues values = new ContentValues();
			values.put("mark_date", mSd.mMarkDate);
			values.put("comment", mSd.mComment);
			values.put("latitude", mSd.mLatitude);
			values.put("longitude", mSd.mLongitude);
			values.put("up_status", mSd.mUpStatus);
			values.put("view_count", mSd.mViewCount);
			values.put("suteki_count", mSd.mSutekiCount);
			values.put("suteki_myid", mSd.mSutekiMyId);
			values.put("dev_img_src", mSd.mDevSrcPath);
			values.put("dev_img_medium", mSd.mDevMediumPath);
			values.put("dvt_img_thumbnail", mSd.mDevThumbnailPath);
			values.put("address", mSd.mAddress);

			// Network paths are added only when non-empty, so an empty value never overwrites a
			// URL already stored in the row.
			if (!TextUtils.isEmpty(mSd.mNetSrcPath)) {
				values.put("net_img_src", mSd.mNetSrcPath);
			}
			if (!TextUtils.isEmpty(mSd.mNetMediumPath)) {
				values.put("net_img_medium", mSd.mNetMediumPath);
			}
			if (!TextUtils.isEmpty(mSd.mNetThumbnailPath)) {
				values.put("net_img_thumbnail", mSd.mNetThumbnailPath);
			}

			Uri uri = ContentUris.withAppendedId(
					SharedData.CONTENT_URI, mSd.mId);
			mContext.getContentResolver().update(uri, values, null, null);
			Log.d("PictureViewMySharedUpdater DB UPDATE:", mPos);
		}
		// no medium image on the device
		if (TextUtils.isEmpty(mSd.mDevMediumPath))	mSd.mUpStatus = SharedData.UPSTATUS_ERROR_LOADING;

		// mUpStatus was already written to the database, so UPSTATUS_ERROR_LOADING for a missing
		// medium image reaches only the returned record.
		Bundle args = new Bundle();
		args.putInt(KEY_PAGE_POSITION, mPos);
		args.putParcelable(KEY_SHARE_DATA, mSd);
		return args;
	}

	/**
	 * Copies the body of a GET request to downloadURL into filePath and returns true only when the
	 * whole stream was written. It returns false for an empty argument, a malformed URL, a failed
	 * connect or any exception while copying.
	 */
	private boolean downloadAndSave(String downloadURL, String filePath) {
		Log.d("PictureViewMySharedUpdater Call downlaodAndSave:", downloadURL);
		if (TextUtils.isEmpty(downloadURL) || TextUtils.isEmpty(filePath))
			return false;

		URL url;
		try {
			url = new URL(downloadURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}

		HttpURLConnection urlConnection;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		File file = new File(filePath);
		InputStream in = null;
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file);
			in = urlConnection.getInputStream();

			byte[] buf = new byte[1024];
			int len = 0;
			// Copies in 1 KB chunks until read returns -1, and writes only len bytes from each
			// chunk.
			while ((len = in.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Each close is guarded on its own, so a failure closing the file still lets the input
			// stream close and the connection disconnect.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			urlConnection.disconnect();
		}

		return true;
	}

}
