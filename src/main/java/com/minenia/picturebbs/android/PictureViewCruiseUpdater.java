/*
 * A background loader that writes one CruiseData back to its content-provider row and returns it
 * with its page position. The constructor reads the data and the position from the Bundle.
 * loadInBackground updates the dates, comment, location, counts and image paths, and returns a
 * Bundle with the same two keys so the caller gets the position back with the data.
 */
package com.minenia.picturebbs.android;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class PictureViewCruiseUpdater extends AsyncTaskLoader<Bundle> {

	/**
	 * Keys shared by the input Bundle and the result Bundle.
	 */
	static final String KEY_CRUISE_DATA = "cruisedata";	// CruiseData
	static final String KEY_PAGE_POSITION = "pagepos"; 	// int

	private Context 	mContext;
	private CruiseData 	mCd;
	private int 		mPos;

	public PictureViewCruiseUpdater(Context context, Bundle bundle) {
		super(context);
		mContext = context;
		if (bundle != null) {
			mCd = bundle.getParcelable(KEY_CRUISE_DATA);
			mPos = bundle.getInt(KEY_PAGE_POSITION);
		}
	}

    @Override
	public Bundle loadInBackground(){
		// A row id or chip id of 0 or below skips the write, but the result is still returned.
		if (mCd.mId > 0 && mCd.mCruiseChipId > 0) {
			// update the db row

			ContentValues values = new ContentValues();
			values.put("mark_date", mCd.mMarkDate);
			values.put("create_date", mCd.mCreateDate);
			values.put("up_date", mCd.mUpdate);

			values.put("comment", mCd.mComment);
			values.put("latitude", mCd.mLatitude);
			values.put("longitude", mCd.mLongitude);
			
			values.put("view_count", mCd.mViewCount);
			values.put("suteki_count", mCd.mSutekiCount);
			values.put("suteki_myid", mCd.mSutekiMyId);
			
			values.put("net_img_src", mCd.mNetSrcPath);
			values.put("net_img_medium",	mCd.mNetMediumPath);
			values.put("net_img_thumbnail", mCd.mNetThumbnailPath);
				
			// The row is addressed by appending mId to the provider URI, and the update has no
			// selection.
			Uri uri = ContentUris.withAppendedId(CruiseData.CONTENT_URI, mCd.mId);
			mContext.getContentResolver().update(uri, values, null, null);
		}

	    Bundle result = new Bundle();
	    result.putInt(KEY_PAGE_POSITION, mPos);
	    result.putParcelable(KEY_CRUISE_DATA, mCd);
	    
		return result;
	}
    
}
