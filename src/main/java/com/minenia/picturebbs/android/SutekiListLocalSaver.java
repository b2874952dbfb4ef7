/*
 * Loader that takes a JSON array of chips from its argument bundle and, in loadInBackground,
 * inserts one row per chip object through the content resolver, then sends a single change
 * notification.
 */
package com.minenia.picturebbs.android;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SutekiListLocalSaver extends AsyncTaskLoader<Void> {
	
	private final static String TAG = "SutekiListLocalSaver";

	/**
	 * Bundle key whose string value must be a JSON array; the constructor parses it.
	 */
	static final String KEY_CHIP_LIST = "chiplist";

	private JSONArray mChipList;
	private Context mContext;

	public SutekiListLocalSaver(Context context, Bundle args) {
		super(context);
		//参数を設定
		mContext = context;
		// With null args or unparsable JSON, mChipList stays null and loadInBackground inserts
		// nothing.
		if(args != null) {
			try {
				mChipList = new JSONArray(args.getString(KEY_CHIP_LIST));					
			} catch (JSONException e) {
				mChipList = null;
				e.printStackTrace();
			}
		}
	}

	@Override
	public Void loadInBackground() {
		Log.d(TAG, "loadInBackground");

		int chipCount;
		JSONObject chip;
		ContentValues values;
		if(mChipList != null) {
			chipCount = mChipList.length();
			if(chipCount > 0) {
				//ローカルDBに登録する
				ContentResolver cr = mContext.getContentResolver();
				for(int i = 0; i < chipCount; i++) {
					Log.d("CruiseLocalSaver", "i:" + i);
					// If the helper returns null for an element, that element is skipped and the
					// loop continues.
					chip = JSONUtils326.getJSONObject(mChipList, i);
					if(chip != null) {
						values = new ContentValues();
						values.put("chip_id", JSONUtils326.getLong(chip, "chip_id"));
						// Server date strings are converted to long values by longDateUTC before
						// storage.
						values.put("mark_date", FormatUtils326.longDateUTC(JSONUtils326.getString(chip, "memory_date")));
						values.put("comment", JSONUtils326.getString(chip, "detail"));
						values.put("latitude", JSONUtils326.getDouble(chip, "latitude"));
						values.put("longitude", JSONUtils326.getDouble(chip, "longitude"));
						values.put("net_img_thumbnail", JSONUtils326.getString(chip, "thumbnail"));
						values.put("view_count", JSONUtils326.getInt(chip, "view_count"));
						values.put("suteki_count", JSONUtils326.getInt(chip, "suteki_num"));
						values.put("create_date", FormatUtils326.longDateUTC(JSONUtils326.getString(chip, "regist_date")));
						values.put("up_date", FormatUtils326.longDateUTC(JSONUtils326.getString(chip, "change_date")));
						// Each row is inserted through CONTENT_SILENT_URI, and observers of
						// CONTENT_URI are notified only once, after the loop.
						cr.insert(SutekiData.CONTENT_SILENT_URI, values);
					}
				}
				// Runs only when the array had at least one element.
				cr.notifyChange(SutekiData.CONTENT_URI, null);
			}
		}
				
		// The result type is Void, so null is the only value to return.
		return null;
	}

}
