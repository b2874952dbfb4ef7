/*
 * Saves a JSON array of chips into the local cruise content provider on a background loader
 * thread. The constructor unpacks the chip list text, a future flag and a direction value from a
 * Bundle. loadInBackground then inserts each chip whose mark date is not after the current time,
 * or every parseable chip when the future flag is set. It returns a Bundle with the number of rows
 * inserted and the direction passed through unchanged.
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

/**
 * JSON Array Chip List Save Loader
 */
public class CruiseLocalSaver extends AsyncTaskLoader<Bundle> {


	//JSON Key Part(ローカル)
	static final String KEY_COUNT = "count";
	/**
	 * These keys are shared by the input Bundle and the result Bundle; KEY_COUNT is only written
	 * to the result.
	 */
	static final String KEY_CHIP_LIST = "chiplist";
	static final String KEY_VECTOR = "vector";
	static final String KEY_FUTURE = "future";

	//Parameter
	private JSONArray mChipList;//ChipのJSONArray
	private boolean mFutureFlag;//Futureフラグ
	private int mVector;//進む方向
	private Context mContext;

	/**
	 * コンストラクタ
	 * @param context
	 * @param bundle
	 */
	public CruiseLocalSaver(Context context, Bundle bundle) {
		super(context);
		mContext = context;
		// With a null bundle, the list stays null, the flag false and the direction 0, so loading
		// returns a count of 0.
		if (bundle != null) {
			mFutureFlag = bundle.getBoolean(KEY_FUTURE, false);
			mVector = bundle.getInt(KEY_VECTOR);

			try {
				// List text that cannot be parsed leaves mChipList null, which loadInBackground
				// treats as nothing to save.
				mChipList = new JSONArray(bundle.getString(KEY_CHIP_LIST));
			} catch (JSONException e) {
				mChipList = null;
				e.printStackTrace();
			}
		} 
	}

	@Override
	public Bundle loadInBackground() {
		Log.d("CruiseLocalSaver", "loadInBackground");
		int cnt = 0;

		// Cruiseのローカル登録処理
		if (mChipList != null) {
			//現在日時
			long nowLong = System.currentTimeMillis();

			//ChipList長さ
			int chiplength = mChipList.length();
			if (chiplength > 0) {
				ContentResolver resolver = mContext.getContentResolver();

				// 現在日時以前のMarkDateを有するChipをローカルに登録する。なお、「未来」フラグの場合は現在日時以降のChipも登録する。
				for (int i = 0; i < chiplength; i++) {
					Log.d("CruiseLocalSaver", "i:" + i);
					JSONObject chip = JSONUtils326.getJSONObject(mChipList, i);
					if (chip != null) {
						// The chip's memory_date string is parsed as UTC milliseconds so it can be
						// compared with System.currentTimeMillis().
						long markDateLong = FormatUtils326.longDateUTC(JSONUtils326.getString(chip, "memory_date"));

						//Futureフラグ又はマークデートが現在より前
						if (mFutureFlag || markDateLong <= nowLong) {
							// Server JSON keys map to column names here; for example, suteki_num
							// becomes suteki_count, detail becomes comment, and the three date
							// strings become UTC milliseconds.
							ContentValues values = new ContentValues();
							values.put("chip_id", JSONUtils326.getLong(chip, "chip_id"));
							values.put("mark_date", markDateLong);
							values.put("comment", JSONUtils326.getString(chip, "detail"));
							values.put("latitude", JSONUtils326.getDouble(chip, "latitude"));
							values.put("longitude", JSONUtils326.getDouble(chip, "longitude"));
							values.put("net_img_thumbnail", JSONUtils326.getString(chip, "thumbnail"));
							values.put("view_count", JSONUtils326.getInt(chip, "view_count"));
							values.put("suteki_count", JSONUtils326.getInt(chip, "suteki_num"));
							values.put("create_date", FormatUtils326.longDateUTC(JSONUtils326.getString(chip, "regist_date")));
							values.put("up_date", FormatUtils326.longDateUTC(JSONUtils326.getString(chip, "change_date")));
							values.put("share_minenia_id", JSONUtils326.getString(chip, "minenia_id"));
							resolver.insert(CruiseData.CONTENT_SILENT_URI, values);

							cnt++;//加算
						}
					}
				}
				//Cntが０を超える場合は
				if (cnt > 0) {
					// Rows go in one at a time through the silent URI. A single change
					// notification on CONTENT_URI follows the loop, and it is sent only when at
					// least one row was inserted.
					resolver.notifyChange(CruiseData.CONTENT_URI, null);
				}
			} 
		}
		Bundle result = new Bundle();
		result.putInt(KEY_COUNT, cnt);
		// mVector is returned unchanged next to the count, so the result carries the direction
		// that came with the request.
		result.putInt(KEY_VECTOR, mVector);
		return result;
	}

}
