/*
 * Sends one delete-comment POST to app_comment_delete.php. The caller supplies every id through
 * setParam, then exec posts them with the token as plain form fields, leaving none out. Volley
 * later calls a listener that routes the reply or the failure to the empty ResultOK and
 * ResultError hooks, which a subclass overrides.
 */
package com.minenia.lib;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiDeleteComment {

	private static final	String	F_BOOK_ID			= "book_id";
	private static final	String	F_CHIP_ID			= "chip_id";
	private static final	String	F_COMMENT_ID		= "comment_id";

	private static final	String	CALL_CGI			= "app_comment_delete.php";

	private		Context		mContext;

	private		String		mAccountId;
	private		String		mBookOwnerId;
	private		int			mThemeId;
	private		long		mBookId;
	private		long		mChipId;
	private		long		mCommentId;

	private		final	String		mUrl;

	/**
	 * A positive cgiServerDev selects the development host over HTTP; zero or negative selects
	 * production over HTTPS.
	 */
	public	ApiDeleteComment(Context context, int cgiServerDev){
		mContext = context;
		mUrl = (cgiServerDev > 0 ? "http://apps.dev-server.example/web/php/" : "https://apps.service.example/web/php/") + CALL_CGI;
	}

	/**
	 * bookOwnerId goes out as look_minenia_id and userMineniaId as minenia_id.
	 */
	public	ApiDeleteComment	setParam(String bookOwnerId, int themeId, String userMineniaId, long bookId, long chipId, long commentId){
		mBookOwnerId = bookOwnerId;
		mAccountId = userMineniaId;
		mThemeId = themeId;
		mBookId = bookId;
		mChipId = chipId;
		mCommentId = commentId;
		return	this;
	}

	public	void	exec(RequestQueue queue, String token, String tag){

		Map<String, String>	params = new HashMap<String, String>();

		// Unlike the chip requests, every key is sent unconditionally, so setParam has to run
		// before exec.
		params.put("look_minenia_id", mBookOwnerId);
		params.put("minenia_id", mAccountId);
		params.put("theme_id", String.valueOf(mThemeId) );
		params.put("token", token);
		params.put(F_BOOK_ID, String.valueOf(mBookId) );
		params.put(F_CHIP_ID, String.valueOf(mChipId) );
		params.put(F_COMMENT_ID, String.valueOf(mCommentId) );

		Log.d("API COMMENT DEL params", params);

		JsonBasicRequest	volley = new JsonBasicRequest(Request.Method.POST,
				mUrl, params, volleyOkListener, volleyErrorListener );

		// The tag lets the caller cancel this request with RequestQueue.cancelAll(tag).
		volley.setTag(tag);
		queue.add(volley);

	}

	/**
	 * Empty hook for success; only the reply's token is passed on.
	 */
	protected	void	ResultOK(String token){

	}

	/**
	 * Empty hook for failure; on a network failure the token is null.
	 */
	protected	void	ResultError(String  token, int errcd, String msg){

	}

	private	Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>(){
		@Override
		public void onResponse(JSONObject response) {

			Log.d("API COMMENT DEL RES", response);

			int			error = 0;
			String		resultstr;
			String		token;
			String		msg;

			resultstr = JSONUtils326.getString(response, "result");
			token = JSONUtils326.getString(response, "token");

			if (resultstr.equals("ok")) {	// result is "ok"
				ResultOK(token);

			} else {

				// Only an "error" result reads the server's err code, and it passes that code
				// through unchanged, even 0; any other non-ok result gets ERR_JSON_RESULT.
				if (resultstr.equals("error")) {
					error = JSONUtils326.getInt(response, "err");

				} else {
					error = ApiErrMsg.ERR_JSON_RESULT;
				}

				msg = ApiErrMsg.getErrMsg(mContext, error);
				ResultError(token, error, msg);
			}
		}
	};

	private	Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {

			String	msg;
			int		errcd;

			// Volley failures carry no reply, so the code and message come from VolleyErrMsg and
			// the token is null.
			errcd = VolleyErrMsg.getErrCd(error);
			msg = VolleyErrMsg.getErrMsg(mContext, error);
			ResultError(null, errcd, msg);
		}
	};
}
