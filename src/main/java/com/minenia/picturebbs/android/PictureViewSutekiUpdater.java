/*
 * Saves one picture's changed data to its database row on a background thread and hands the data
 * back with its page position. The constructor reads a SutekiData parcelable and a page position
 * from the arguments; loadInBackground updates the row at CONTENT_URI plus the id and returns both
 * values in a new Bundle.
 */
package com.minenia.picturebbs.android;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class PictureViewSutekiUpdater extends AsyncTaskLoader<Bundle> {
	
	private Context mContext;
	private SutekiData mSd;
	private int mPos;
	
	static final String KEY_SUTEKI_DATA="sutekidata";
	static final String KEY_PAGE_POSITION="pagepos";
	
    public PictureViewSutekiUpdater(Context context, Bundle args) {
        super(context);
        mContext = context;
        if(args!=null){
        	// Both keys are read here and written back under the same keys in the result.
        	mSd=(SutekiData)args.getParcelable(KEY_SUTEKI_DATA);
        	mPos=args.getInt(KEY_PAGE_POSITION);
        }
    }

	@Override
	public Bundle loadInBackground() {
		// The row is written only when both ids are positive; otherwise nothing is saved but the
		// result below is still returned.
		if (mSd.mId > 0 && mSd.mCruiseChipId>0L) {
			
	        ContentValues values = new ContentValues();
	        values.put("mark_date", mSd.mMarkDate);
	        values.put("create_date", mSd.mCreateDate);
	        values.put("up_date", mSd.mUpdate);
	        values.put("comment",mSd.mComment);
	        values.put("latitude",mSd.mLatitude);
	        values.put("longitude",mSd.mLongitude);
	        values.put("view_count", mSd.mViewCount);
	        values.put("suteki_count", mSd.mSutekiCount);
	        values.put("suteki_myid", mSd.mSutekiMyId);
	        values.put("net_img_src", mSd.mNetSrcPath);
	        values.put("net_img_medium", mSd.mNetMediumPath);
	        values.put("net_img_thumbnail", mSd.mNetThumbnailPath);

	        // For mId 5 this is CONTENT_URI with "/5" appended, so only that row is updated.
	        Uri uri = ContentUris.withAppendedId(SutekiData.CONTENT_URI, mSd.mId);
	        mContext.getContentResolver().update(uri, values,null, null);
		} 
		// The result is built on every path, so the caller always gets the page position and data
		// to refresh the page.
		Bundle ret=new Bundle();
        ret.putInt(KEY_PAGE_POSITION, mPos);
        ret.putParcelable(KEY_SUTEKI_DATA, mSd);
		return ret;
	}
}
