/*
 * Writes a share row's server-side medium and original image paths into the content provider on a
 * background loader, through the silent URI; an empty path leaves its column untouched.
 */
package com.minenia.picturebbs.android;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class ShareNetPathSaver extends AsyncTaskLoader<Void>
{
	static final String KEY_SHARE_ID="id";
	static final String KEY_NET_MED_PATH="medium";
	static final String KEY_NET_ORG_PATH="original";
	private final Context mContext;
	private final long mShareId;
	private final String mNetMediumPath;
	private final String mNetOriginalPath;
	public ShareNetPathSaver(Context context,Bundle b)
	{
		super(context);
		mContext=context;
		// The bundle is read without a null check, so a null bundle throws NullPointerException
		// here.
		mShareId = b.getLong(KEY_SHARE_ID);
		mNetMediumPath = b.getString(KEY_NET_MED_PATH);
		mNetOriginalPath = b.getString(KEY_NET_ORG_PATH);
	}
	@Override
	public Void loadInBackground()
	{
		// An id of 0 means there is no stored row, so nothing is written.
		if (mContext != null && mShareId!=0) {

			ContentValues values = new ContentValues();
			if (!TextUtils.isEmpty(mNetMediumPath))
			values.put("net_img_medium",mNetMediumPath);
			if (!TextUtils.isEmpty(mNetOriginalPath))
			values.put("net_img_src",mNetOriginalPath);
			Uri uri= ContentUris.withAppendedId(SharedData.CONTENT_SILENT_URI, mShareId);
			mContext.getContentResolver().update(uri, values, null, null);
		}
		return null;
	}
}
