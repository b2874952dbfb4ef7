/*
 * Saves a bitmap to a local JPEG file on a background loader, then records that file's path on one
 * share row. The row's column is named by the caller, and non-empty server paths are written at
 * the same time. The database is updated only after the file has been opened and written, all
 * through the silent URI.
 */
package com.minenia.picturebbs.android;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrofen.lib.base.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareNetToLocalSaver extends AsyncTaskLoader<Void> {
	static final String KEY_SHARE_ID = "id";
	/**
	 * Names the row column that receives the saved file path, for example a device medium or
	 * source image column.
	 */
	static final String KEY_SAVE_FIELD = "savefield";
	static final String KEY_SAVE_FILE_PATH = "savefile";
	static final String KEY_BMP = "bmp";
	static final String KEY_NET_MED_PATH = "medium";
	static final String KEY_NET_ORG_PATH = "original";
	private final Context mContext;
	private final long mShareId;
	private final Bitmap mBmp;
	private final String mSaveFilePath;
	private final String mField;
	private final String mNetMediumPath;
	private final String mNetOriginalPath;

	public ShareNetToLocalSaver(Context context, Bundle b) {
		super(context);
		mContext = context;
		if (b != null) {
			mShareId = b.getLong(KEY_SHARE_ID);
			mBmp = b.getParcelable(KEY_BMP);
			mSaveFilePath = b.getString(KEY_SAVE_FILE_PATH);
			mField = b.getString(KEY_SAVE_FIELD);
			mNetMediumPath = b.getString(KEY_NET_MED_PATH);
			mNetOriginalPath = b.getString(KEY_NET_ORG_PATH);
		} else {
			mShareId = 0;
			mBmp = null;
			mSaveFilePath = null;
			mField = null;
			mNetMediumPath = null;
			mNetOriginalPath = null;
		}
	}

	@Override
	public Void loadInBackground() {
		// The save runs only with a row id, a bitmap, a file path and a target column; if any is
		// missing, the loader returns without writing anything.
		if (mContext != null && mShareId != 0 && mBmp != null
				&& mSaveFilePath != null && mField != null) {
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(mSaveFilePath);
				// The JPEG is written at quality 95, matching the files the share saver creates.
				mBmp.compress(Bitmap.CompressFormat.JPEG, 95, fout);
				Log.d("ShareNetToLocalSaveTask JPEGFile Saved", mSaveFilePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Returning here skips the row update, so the row never points at a file that
				// could not be opened; the finally block still runs first.
				return null;
			} finally {
				if (fout != null) {
					try {
						fout.flush();
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			ContentValues values = new ContentValues();
			values.put(mField, mSaveFilePath);
			// Empty server paths are left out so the row keeps its current values for them.
			if (!TextUtils.isEmpty(mNetMediumPath))
				values.put("net_img_medium", mNetMediumPath);
			if (!TextUtils.isEmpty(mNetOriginalPath))
				values.put("net_img_src", mNetOriginalPath);
			Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_SILENT_URI,
					mShareId);
			mContext.getContentResolver().update(uri, values, null, null);
			Log.d("ShareNetToLocalSaveTask DB Saved", mField + ":"
					+ mSaveFilePath);
		}
		return null;
	}
}
