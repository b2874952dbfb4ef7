/*
 * Sends a POST through Volley that deletes one chip from the cruise book, and reports the outcome
 * through two hooks meant to be overridden. Callers set the ids with setParam, then call exec with
 * a queue and token. The response listeners parse the JSON reply and call ResultOK with the
 * returned token, or call ResultError with a code and a message looked up via ApiErrMsg or
 * VolleyErrMsg.
 */
package com.minenia.picturebbs.android;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minenia.lib.ApiErrMsg;
import com.minenia.lib.VolleyErrMsg;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiCruiseDelete {
	private static final String CALL_CGI = "app_cruise_chip_delete.php";
	private static final String F_CRUISE_BOOK_ID = "book_id";
	private static final String F_CRUISE_CHIP_ID = "chip_id";
	private static final String F_CRUISE_MINENIA_ID = "look_minenia_id";
	
	private Context mContext;
	private String mUrl;
	private String mMineniaId;
	private int mThemeId;
	private int mBookId;
	private long mChipId;

	
	/**
	 * Call this before exec, or the ids go out as 0 and the minenia id as null.
	 */
	public ApiCruiseDelete setParam(String mineniaId, int themeId, int bookId,long chipId) {
		mMineniaId = mineniaId;
		mThemeId = themeId;
		mBookId = bookId;
		mChipId = chipId;
		return this;
	}
	
	public ApiCruiseDelete(Context context, int serverId) {
		mContext = context;
		// A positive serverId selects the plain-http host, and zero or a negative one selects the
		// https host; the script name is appended either way.
		mUrl = ((serverId > 0)? "http://apps.devhost.example/web/php/" : "https://apps.mainhost.example/web/php/")
				+ CALL_CGI;
	
	}

	public void exec(RequestQueue queue, String token, String tag) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("minenia_id", mMineniaId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);

		// The owner id sent as look_minenia_id comes from CruiseConfig, not from setParam.
		params.put(F_CRUISE_MINENIA_ID, CruiseConfig.CRUISE_MINENIA_ID);
		params.put(F_CRUISE_BOOK_ID, String.valueOf(mBookId));
		params.put(F_CRUISE_CHIP_ID, String.valueOf(mChipId));

		
		JsonBasicRequest jreq = new JsonBasicRequest(Method.POST, mUrl, params,
				volleyOkListener, volleyErrorListener);
		// The tag lets the caller cancel this request together with others through
		// RequestQueue.cancelAll(tag).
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
				ResultOK(token);
			} else {
				int errcd = JSONUtils326.getInt(response,
						"err");
				// An err of 0 in a failed reply is reported as 808, so ResultError never gets 0
				// from a server reply.
				if (errcd == 0) {
					errcd = 808;
				}
				String errmsg = ApiErrMsg.getErrMsg(mContext, errcd);
				ResultError(token, errcd, errmsg);
			}
		}
	};

	private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			int errcd = VolleyErrMsg.getErrCd(error);
			String errmsg = VolleyErrMsg.getErrMsg(mContext, error);
			// Transport failures carry no server reply, so the token passed on is null.
			ResultError(null, errcd, errmsg);
		}
	};

	// 処理に成功した
	protected void ResultOK(String token) {
	};

	// エラーが発生した
	protected void ResultError(String token, int errcd, String errmsg) {
	};

}
