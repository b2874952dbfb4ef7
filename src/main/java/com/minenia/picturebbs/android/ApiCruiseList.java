/*
 * Requests a page of chips from the cruise book with a Volley POST and hands the chip_list array
 * to the ResultOK hook, which is meant to be overridden. setBasicParam fills in the user and
 * theme, plus the fixed book, owner and thumbnail settings from CruiseConfig. setArea and
 * setListParam narrow the query, and exec turns all this state into form fields and queues the
 * request. The cache flag given to exec and the signed index computed in setListParam are held in
 * fields and passed back unchanged to ResultOK or ResultError.
 */
package com.minenia.picturebbs.android;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minenia.lib.ApiErrMsg;
import com.minenia.lib.VolleyErrMsg;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiCruiseList {
	static final String F_SHAREUSER_ID = "minenia_id";
	static final String F_THUMBNAIL = "thumbnail";
	static final String F_CRUISE_CHIP_ID = "chip_id";
	static final String F_DETAIL = "detail";
	static final String F_MARK_DATE = "memory_date";
	static final String F_CREATE_DATE = "regist_date";
	static final String F_LATITUDE = "latitude";
	static final String F_LONGITUDE = "longitude";
	static final String F_UPDATE = "change_date";
	static final String F_TITLE = "title";
	static final String F_SUTEKI_COUNT = "suteki_num";
	static final String F_VIEW_COUNT = "view_count";
	private static final String F_TIME_ZONE = "time_diff";
	
	/**
	 * Vector values go out as before_flag and order values go out as order; only ORDER_TAKE and
	 * ORDER_POST also send a start date.
	 */
	static final int VECTOR_ASC = 0; 
	static final int VECTOR_DESC = 1;
	static final int ORDER_TAKE = 1;
	static final int ORDER_SUTEKI = 2;
	static final int ORDER_POST = 3;
	static final int ORDER_VIEW = 4;
	static final int MODE_VISIBLE = 0;	// キャッシュ表示
	static final int MODE_CACHE = 1;	// キャッシュ更新
	
	/**
	 * Index echoed back to ResultOK: the list index, negated when the vector is VECTOR_ASC; it
	 * stays 0 if setListParam is never called.
	 */
	private int mCindex;
	/**
	 * Set by each exec and read when the reply arrives, so callbacks see the flag stored by the
	 * latest exec.
	 */
	private boolean mCacheFlag;
	
	private Context mContext;
	private final String mUrl;
	private static final String CGI = "app_gps_upload2.php";
	private static final String F_CRUISE_MINENIA_ID = "look_minenia_id";
	private static final String F_BOOK_ID = "book_id";
	private static final String F_THUMBNAIL_TYPE = "thumbnail_kind";
	private final static String F_LATITUDE_1 = "latitude1";
	private final static String F_LONGITUDE_1 = "longitude1";
	private final static String F_LATITUDE_2 = "latitude2";
	private final static String F_LONGITUDE_2 = "longitude2";
	private final static String F_CHIP_LIST = "chip_list";
	
	private String mMineniaId = "";
	private String mOwnerId = "";
	private int mBookId;
	private String mThumbnailType = "";
	private int mThemeId;
	private double mLat1, mLat2, mLng1, mLng2;
	/**
	 * Defaults used when setListParam is not called: ORDER_TAKE, VECTOR_DESC, index 1 and 100
	 * items, with a start date of 0.
	 */
	private int mListOrder = ORDER_TAKE;
	private int mListVector = VECTOR_DESC;
	private int mListIndex = 1;
	private int mListCount = 100;
	private long mStartDate;
	private static final String F_LIST_ORDER = "order";
	private static final String F_LIST_VECTOR = "before_flag";
	private static final String F_LIST_INDEX = "no";
	private static final String F_LIST_COUNT = "num";

	
	public ApiCruiseList setBasicParam(String mineniaId, int themeId) {
		mMineniaId = mineniaId;
		mThemeId = themeId;
		mOwnerId = CruiseConfig.CRUISE_MINENIA_ID;
		mBookId = CruiseConfig.CRUISE_BOOK_ID;
		mThumbnailType = CruiseConfig.THUMBNAIL_S;
		return this;
	}
	
	public ApiCruiseList setArea(double lat1, double lng1, double lat2,	double lng2) {
		mLat1 = lat1; mLat2 = lat2; mLng1 = lng1; mLng2 = lng2;
		return this;
	}
	
	public ApiCruiseList setListParam(int order, long startdate, int vector, int index, int cnt) {
		mListOrder = order; mStartDate = startdate; mListVector = vector; mListIndex = index; mListCount = cnt;
		// For example, index 21 with VECTOR_ASC gives cindex -21, and with VECTOR_DESC it gives
		// 21.
		mCindex = (mListVector == VECTOR_ASC)? -index : index;
		return this;
	}

	public ApiCruiseList(Context context, int serverId) {
		mContext = context;
		// Host choice follows serverId: a positive value picks the http host, otherwise the https
		// host is used.
		mUrl = ((serverId > 0)? "http://apps.devhost.example/web/php/" : "https://apps.mainhost.example/web/php/")
				+ CGI;
	
	}

	public void exec(RequestQueue queue, String token, boolean cacheFlg, String tag) {
		mCacheFlag = cacheFlg;
		Map<String, String> params = new HashMap<String, String>();
		params.put("minenia_id", mMineniaId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);
		params.put(F_CRUISE_MINENIA_ID, mOwnerId);
		params.put(F_BOOK_ID, "" + mBookId);
		params.put(F_THUMBNAIL_TYPE, mThumbnailType);
		// An area left at all 0.0 is omitted entirely; any non-zero coordinate sends all four
		// values.
		if (mLat1 != 0.0 || mLat2 != 0.0 || mLng1 != 0.0 || mLng2 != 0.0) {
			params.put(F_LATITUDE_1, "" + mLat1);
			params.put(F_LONGITUDE_1, "" + mLng1);
			params.put(F_LATITUDE_2, "" + mLat2);
			params.put(F_LONGITUDE_2, "" + mLng2);
		}
		params.put(F_LIST_ORDER, String.valueOf(mListOrder));
		// The start date is formatted as a UTC date string and sent under the field that matches
		// the sort key: regist_date for ORDER_POST and memory_date for ORDER_TAKE. ORDER_SUTEKI
		// and ORDER_VIEW send no date.
		switch (mListOrder) {
		case ApiCruiseList.ORDER_POST:
			params.put(ApiCruiseList.F_CREATE_DATE, FormatUtils326.stringDateUTC(mStartDate));
            break;
        case ApiCruiseList.ORDER_TAKE:
			params.put(ApiCruiseList.F_MARK_DATE, FormatUtils326.stringDateUTC(mStartDate));
            break;
        }
		params.put(F_LIST_VECTOR, String.valueOf(mListVector));
		// A zero or negative index or count is left out of the request.
		if (mListIndex > 0) {
			params.put(F_LIST_INDEX, String.valueOf(mListIndex));
		}
		if (mListCount > 0) {
			params.put(F_LIST_COUNT, String.valueOf(mListCount));
		}
		params.put(F_TIME_ZONE, "+0:00");	//UTCタイムゾーン
		//Logを取る
		Log.d("ApiChipList param", params.toString());
		JsonBasicRequest jreq;
		jreq = new JsonBasicRequest(Method.POST, mUrl, params,
				volleyOkListener, volleyErrorListener);
		jreq.setTag(tag);
		queue.add(jreq);
	}

	private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			String result = JSONUtils326.getString(response,
					"result");
			String token = JSONUtils326.getString(response,
					"token");
			if (result.equals("ok")) {
				JSONArray ja = JSONUtils326.getJSONArray(response, F_CHIP_LIST);
				// The array is passed on as JSONUtils326 returns it, together with the stored
				// cindex and cache flag.
				ResultOK(token, ja, mCindex, mCacheFlag);
			} else {
				int errcd = JSONUtils326.getInt(response,
						"err");
				// Unlike ApiCruiseDelete, a zero err code is not replaced here and goes to
				// ApiErrMsg unchanged.
				String errmsg = ApiErrMsg.getErrMsg(mContext, errcd);
				ResultError(token, mCacheFlag, errcd, errmsg);
			}
		}
	};

	private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			int errcd = VolleyErrMsg.getErrCd(error);
			String errmsg = VolleyErrMsg.getErrMsg(mContext, error);
			// Network or HTTP failures report a null token but still carry the cache flag.
			ResultError(null, mCacheFlag, errcd, errmsg);
		}
	};

	// 取得に成功した
	protected void ResultOK(String token, JSONArray list, int cindex, boolean cacheflg) {
	};

	// エラーが発生した
	protected void ResultError(String token, boolean cacheFlg, int errcd, String errmsg) {
	};

}
