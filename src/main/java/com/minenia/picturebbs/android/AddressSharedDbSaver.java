/*
 * Writes a new address into one SharedData row from a loader background thread. The id and address
 * are taken from the Bundle at construction. The loader result is the input Bundle when the
 * ContentResolver reports at least one updated row, and null when the id is not positive or
 * nothing matched.
 */
package com.minenia.picturebbs.android;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.evrofen.lib.base.Log;

public class AddressSharedDbSaver extends AsyncTaskLoader<Bundle> {

	static final String KEY_DB_ID = "dbId";
	static final String KEY_ADDRESS = "address";

	private Context mContext;
	private Bundle mBundle;
	private long mDbId;
	private String mAddress;
	
	public AddressSharedDbSaver(Context context, Bundle bundle) {
		super(context);
		mContext = context;
		mBundle = bundle;
		// Without a Bundle, or without the dbId key, the id stays 0 and no update is attempted.
		if (bundle != null) {
			mDbId = bundle.getLong(KEY_DB_ID);
			mAddress = bundle.getString(KEY_ADDRESS);
		}
	}

	@Override
	public Bundle loadInBackground() {
		Bundle retval = null;
		Log.d("SutekiLocalSaver", "loadInBackground");
		
		if (mDbId > 0) {
			ContentValues values = new ContentValues();
			values.put("address", mAddress);
			Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, mDbId);
			// update returns the number of rows changed; 0 means no SharedData row had this id.
			int num = mContext.getContentResolver().update(uri, values, null, null);
			if (num > 0) {
				retval = mBundle;
			}
		}
		return retval;
	}
}
