/*
 * Sends one edit-chip POST to app_chip_change.php, naming the chip by book id and chip id and
 * sending only the fields the caller set. A caller builds it with a context and a server switch,
 * fills fields through the chained set* methods, then calls exec. exec writes the fixed ids and
 * the token, adds each optional field that differs from its unset sentinel, and queues a multipart
 * request when a photo file exists, or a plain one otherwise. The listener fields then route the
 * JSON reply or a network failure to the empty ResultOK and ResultError hooks, which a subclass
 * overrides.
 */
package com.minenia.lib;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.net.JsonBasicRequest;
import com.evrofen.lib.net.JsonMultipartRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiEditChip {

	/**
	 * Sent only when setParam received a non-null target id.
	 */
	private static final	String	F_LOOK_MINENIA_ID	= "look_minenia_id";
	private static final	String	F_BOOK_ID			= "book_id";
	private static final	String	F_CHIP_ID			= "chip_id";
	private static final	String	F_CHIP_TYPE			= "chip_type";		// nullなら送らない
	private static final	String	F_TITLE				= "title";			// nullなら送らない
	private static final	String	F_DETAIL			= "detail";			// nullなら送らない
	private static final	String	F_MARK_DATE			= "memory_date";	// 未設定なら送らない
	private static final	String	F_LATITUDE			= "latitude";
	private static final	String	F_LONGITUDE			= "longitude";
	private static final	String	F_STAR				= "hoshi";
	private static final	String	F_EMOTION			= "mark";
	private static final	String	F_WEATHER			= "weather";
	private static final	String	F_CONTAINER1		= "client_container1";
	private static final	String	F_CONTAINER2		= "client_container2";
	private static final	String	F_ORDER1			= "order1";
	private static final	String	F_ORDER2			= "order2";
	private static final	String	F_SHARE_TYPE		= "share_type";

	private static final	String	F_MINENIA_ID		= "minenia_id";
	private static final	String	F_THEME_ID			= "theme_id";
	private static final	String	F_TOKEN				= "token";
	private static final	String	F_PHOTO				= "photo";

	private static final	String	CALL_CGI			= "app_chip_change.php";

	/**
	 * These ids and the token are always sent, whatever their values.
	 */
	private			String		mMineniaId;
	private			String		mTargetMineniaId;
	private			int			mThemeId;
	private			long		mChipId;
	private			int			mBookId;

	private			String		mChipType;
	private			String		mTitle;
	private			String		mDetail;
	/**
	 * Sentinels for "not set": Long.MIN_VALUE for the date, -1000 for each coordinate (outside
	 * every real coordinate range), and -1 for star, emotion and weather.
	 */
	private			long		mMarkDate  = Long.MIN_VALUE;
	private			double		mLatitude  = -1000;
	private			double		mLongitude = -1000;
	private			int			mStar	   = -1;
	private			int			mEmotion   = -1;
	private			int			mWeather   = -1;
	private			String		mContainer1;
	private			String		mContainer2;
	private			String		mOrder1;
	private			String		mOrder2;
	/**
	 * Zero, or any negative value, keeps share_type out of the request.
	 */
	private			int			mShareType = 0;


	private			File		mUpPhotoFile = null;

	private			String		mUrl;

	private			Context		mContext;


	/**
	 * A positive cgiServerDev selects the development host over HTTP; otherwise the production
	 * host over HTTPS is used.
	 */
	public					ApiEditChip(Context context, int cgiServerDev){
		mContext = context;
		mUrl = (cgiServerDev > 0 ? "http://apps.dev-server.example/web/php/" : "https://apps.service.example/web/php/") + CALL_CGI;
	}

	// リンバーID、テーマID、ターゲットID、ブックID、書き込みID
	public	ApiEditChip		setParam(String mineniaId, int themeId, String targetId, int bookId, long chipId){
		// Setters validate nothing and return this for chaining; the fields persist, so calling
		// exec again resends them.
		mMineniaId = mineniaId;
		mThemeId = themeId;
		mTargetMineniaId = targetId;
		mBookId = bookId;
		mChipId = chipId;
		return	this;
	}

	// タイプ、題名、詳細文字、リマーク時間
	public	ApiEditChip		setBasicParam(String chipType, String title, String detail, long markDate){
		mChipType = chipType;
		mTitle = title;
		mDetail = detail;
		mMarkDate = markDate;
		return	this;
	}

	// 緯度、経度、星５、気持ち、天気、共有タイプ
	public	ApiEditChip		setOptionParam(double latitude, double longitude, int star, int emotion, int weather, int shareType){
		// For example, (35.6, -1000, -1, 2, -1, 1) sends latitude 35.6, mark 2 and share_type 1,
		// and omits longitude, hoshi and weather.
		mLatitude  = latitude;
		mLongitude = longitude;
		mStar = star;
		mEmotion = emotion;
		mWeather = weather;
		mShareType = shareType;
		return	this;
	}

	// 汎用情報１，汎用情報２
	public	ApiEditChip		setContainer(String container1, String container2){
		mContainer1 = container1;
		mContainer2 = container2;
		return	this;
	}

	// 表示順序１、表示順序２
	public	ApiEditChip		setOrder(String order1, String order2){
		mOrder1 = order1;
		mOrder2 = order2;
		return	this;
	}

	// 写真ファイル
	public	ApiEditChip		setPhoto(File	photofile){
		// A null file, or one missing when exec runs, makes exec send a plain request with no
		// photo, and nothing reports the drop.
		mUpPhotoFile= photofile;
		return	this;
	}

	/**
	 * Queues the request and returns at once; the result arrives later on a listener.
	 */
	public	void		exec(RequestQueue queue, String token, String tag){

		Map<String, String> params = new HashMap<String, String>();
		Map<String, File> filepart = new HashMap<String, File>();


		params.put(F_MINENIA_ID, mMineniaId);
		params.put(F_THEME_ID, String.valueOf(mThemeId) );
		params.put(F_TOKEN, token);
		params.put(F_BOOK_ID, String.valueOf(mBookId) );
		// chip_id is always sent here, and it is the one key the create request does not send.
		params.put(F_CHIP_ID, String.valueOf(mChipId) );

		if (mTargetMineniaId != null)	params.put(F_LOOK_MINENIA_ID, mTargetMineniaId);

		if (mChipType		 != null)	params.put(F_CHIP_TYPE, mChipType);
		if (mTitle			 != null)	params.put(F_TITLE, mTitle);
		if (mDetail			 != null)	params.put(F_DETAIL, mDetail);
		if (mMarkDate		 != Long.MIN_VALUE) params.put(F_MARK_DATE, FormatUtils326.stringDateUTC (mMarkDate ) );

		if (mLatitude		 != -1000)	params.put(F_LATITUDE,  String.valueOf(mLatitude) );
		if (mLongitude		 != -1000)	params.put(F_LONGITUDE, String.valueOf(mLongitude) );
		if (mStar			 >= 0 )		params.put(F_STAR, String.valueOf(mStar) );
		if (mEmotion		 >= 0 )		params.put(F_EMOTION, String.valueOf(mEmotion) );
		if (mWeather		 >= 0 )		params.put(F_WEATHER, String.valueOf(mWeather) );
		if (mContainer1		 != null)	params.put(F_CONTAINER1, mContainer1);
		if (mContainer2		 != null)	params.put(F_CONTAINER2, mContainer2);
		if (mOrder1			 != null)	params.put(F_ORDER1, mOrder1);
		if (mOrder2			 != null)	params.put(F_ORDER2, mOrder2);
		if (mShareType		 > 0)		params.put(F_SHARE_TYPE, String.valueOf(mShareType) );

		Log.d("ApiEditChip params", params);

		// exists() is checked at exec time, so the photo must still be on disk then.
		if (mUpPhotoFile != null && mUpPhotoFile.exists()) {

			filepart.put(F_PHOTO, mUpPhotoFile);

			JsonMultipartRequest	volley = new JsonMultipartRequest(Request.Method.POST,
					mUrl, params, filepart, volleyOkListener, volleyErrorListener);

			volley.setTag(tag);
			queue.add(volley);

		} else {

			JsonBasicRequest	volley = new JsonBasicRequest(Request.Method.POST,
					mUrl, params, volleyOkListener, volleyErrorListener );

			// The tag lets the caller cancel this request with RequestQueue.cancelAll(tag).
			volley.setTag(tag);
			queue.add(volley);
		}

	}

	/**
	 * Empty hook for success; a subclass overrides it to receive the reply's token and chip id.
	 */
	protected	void	ResultOK(String token, long chipId){

	}

	/**
	 * Empty hook for both failure paths: a non-ok reply passes its token and chip id, and a
	 * network failure passes a null token and chip id 0.
	 */
	protected	void	ResultError(String  token, int errcd, String msg, long chipId){

	}

	private	Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>(){
		@Override
		public void onResponse(JSONObject response) {

			Log.d("ApiEditChip", "responce:" + response.toString());

			int			error = 0;
			String		resultstr;
			String		token;
			String		msg;
			long		chipid;

			resultstr = JSONUtils326.getString(response, "result");
			token = JSONUtils326.getString(response, "token");
			// Read before the branch so that both hooks get the id from the reply.
			chipid = JSONUtils326.getInt(response, "chip_id");


			if (resultstr.equals("ok")) {	// result is "ok"
				ResultOK(token, chipid);

			} else {
				error = JSONUtils326.getInt(response, "err");

				// An err of 0 would signal no error, so it is replaced by ERR_JSON_RESULT before
				// the message lookup.
				if (error == 0)		error = ApiErrMsg.ERR_JSON_RESULT;

				msg = ApiErrMsg.getErrMsg(mContext, error);
				ResultError(token, error, msg, chipid);
			}
		}
	};

	private	Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {

			String	msg;
			int		errcd;

			// Volley reached no usable JSON reply, so the code and message come from VolleyErrMsg
			// instead.
			errcd = VolleyErrMsg.getErrCd(error);
			msg = VolleyErrMsg.getErrMsg(mContext, error);
			ResultError(null, errcd, msg, 0);
		}
	};

}
