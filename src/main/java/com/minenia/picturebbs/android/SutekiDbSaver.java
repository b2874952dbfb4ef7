/*
 * Writes a new suteki id and count for one chip into three tables on a background thread. It
 * updates the cruise table by chip_id, the shared table by link_chip_id and the suteki table by
 * chip_id. The chip id, suteki id and count come from the constructor's bundle. The loader returns
 * that same bundle if any row changed, or null otherwise.
 */
package com.minenia.picturebbs.android;

import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.evrofen.lib.base.Log;

public class SutekiDbSaver extends AsyncTaskLoader<Bundle> {

	static final String KEY_CRUISE_CHIP_ID = "chipId";
	static final String KEY_SUTEKI_ID = "sutekiId";
	static final String KEY_SUTEKI_CNT = "sutekiCnt";
	
	private Context mContext;
	
	// values  
	private Bundle mBundle;
	private long mCruiseChipId;
	private long mSutekiId;
	private int mSutekiCnt;

	
	public SutekiDbSaver(final Context context, final Bundle bundle) {
		super(context);
		
		mContext = context;
		mBundle = bundle;
		if( bundle != null){
			// Missing keys read as 0, and a null bundle leaves all three at 0, so loadInBackground
			// then skips every update and returns null.
			mCruiseChipId = bundle.getLong( KEY_CRUISE_CHIP_ID);
			mSutekiId = bundle.getLong( KEY_SUTEKI_ID);
			mSutekiCnt = bundle.getInt( KEY_SUTEKI_CNT);
		}

	}

	@Override
	public Bundle loadInBackground() {
		Log.d( "SutekiLocalSaver", "loadInBackground");

		Bundle bundle = null;
		
		// Chip ids of 0 or below update nothing and give a null result.
		if( mCruiseChipId > 0){
			StringBuilder selection = new StringBuilder();
			ContentValues values = new ContentValues();
			
			//Cruiseの編集-------------------------------------
			selection.append( "chip_id").append( "=").append( mCruiseChipId);
			values.put( "suteki_myid", mSutekiId);
			values.put( "suteki_count", mSutekiCnt);
			int result_cruise = mContext.getContentResolver().update( CruiseData.CONTENT_URI, values, selection.toString(), null);
			
			//SharedAlbumの編集---------------------------------
			values.clear();
			selection.setLength( 0);
			selection.append( "link_chip_id").append( "=").append( mCruiseChipId);
			values.put( "suteki_myid", mSutekiId);
			values.put( "suteki_count", mSutekiCnt);
			
			int result_my = mContext.getContentResolver().update( SharedData.CONTENT_URI, values, selection.toString(), null);
			
			//スティキデータベースの編集---------------------------
			values.clear();
			selection.setLength( 0);
			selection.append( SutekiData.F_CRUISE_CHIP_ID).append( "=").append( mCruiseChipId);
			values.put( SutekiData.F_SUTEKI_MYID, mSutekiId);
			values.put( SutekiData.F_SUTEKI_COUNT, mSutekiCnt);
			
			int result_suteki = mContext.getContentResolver().update( SutekiData.CONTENT_URI, values, selection.toString(), null);	

			// The three counts are summed, e.g. 0 cruise rows, 2 shared rows and 0 suteki rows sum
			// to 2, so the bundle is returned.
			if( result_cruise + result_my + result_suteki > 0){
				
				bundle = mBundle;
			}
		}

		return bundle;
	}

	
	
}
