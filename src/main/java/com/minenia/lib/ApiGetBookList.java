/*
 * Posts a book-list request through a Volley RequestQueue and turns the JSON reply into a list of
 * BookData passed to overridable callbacks. A caller constructs it with a dev flag that picks the
 * server URL, calls setParam to fill the account, viewed owner and theme, then calls exec to
 * enqueue the POST. On a reply whose result is "ok" the success listener builds the list and calls
 * ResultOK. Any other result, or a Volley transport failure, ends in ResultError with a code and a
 * message from ApiErrMsg or VolleyErrMsg. Both callbacks are empty here, so a subclass must
 * override them to see any outcome.
 */
package com.minenia.lib;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiGetBookList {
	private static final String CALL_CGI = "app_book_list.php";
	private String mUrl;
	
	private String mAccountId;
	private String mBookOwnerId;
	
	private int	mThemeId;
	
	private static final String	F_OWNER_ID = "minenia_id";
	private static final String F_OWNER_NAME = "name";
	private static final	String	F_TITLE = "title";
	private static final	String	F_DETAIL = "detail";
	private static final	String	F_RENTAL_CNT = "rental_num";
	private static final	String	F_RENTAL_MALE_CNT = "rental_male_num";
	private static final	String	F_RENTAL_FEMALE_CNT = "rental_female_num";
	private static final	String	F_RENTAL_USERS = "rental_user";
	private static final	String	F_SHARE_TYPE = "share_type";
	private static final	String	F_LOCK_INFO = "lock_info";
	private static final	String	F_BOOK_ID = "book_id";
	private static final	String	F_BOOK_TMPL_ID = "book_template_id";
	private static final	String	F_ORDER_NO = "order_no";
	private static final	String	F_THEME_NAME = "theme_name";
	private static final	String	F_BOOK_LIST = "book_list";
	private static final	String	F_THUMBNAIL = "thumbnail";
	private static final	String	F_COLOR_CONTAINER = "color_container";
	
	
	private Context mContext;
	
	/**
	 * A devflag above zero selects the plain-HTTP development host; zero or below selects the
	 * HTTPS host. The script name is appended in both cases, and the URL then stays fixed for the
	 * object's lifetime.
	 */
	public ApiGetBookList(Context context, int devflag) {
		mContext = context;
		mUrl = ((devflag>0)?"http://apps.dev-server.example/web/php/":"https://apps.app-server.example/web/php/") + CALL_CGI;
	}
	
	/**
	 * Call this before exec, because exec reads these three fields as they stand; without it the
	 * ids go out as null map values and the theme as "0".
	 */
	public void setParam(String id, String lookId, int theme) {
		mAccountId = id;
		mBookOwnerId = lookId;
		mThemeId = theme;
	}
		
	/**
	 * Runs when an HTTP reply parses as JSON. The theme_id from the reply overwrites mThemeId, so
	 * a later exec on the same object sends the server's theme rather than the one given to
	 * setParam.
	 */
	private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject j) {
			int err = 0;
			String result = JSONUtils326.getString(j, "result");
			String token = JSONUtils326.getString(j, "token");
			if (result.equals("ok")) {
				List<BookData>	bList = new ArrayList<BookData>();
								
				mThemeId = JSONUtils326.getInt(j, "theme_id");
				String themeName = JSONUtils326.getString(j, F_THEME_NAME);
				
				JSONArray ja = JSONUtils326.getJSONArray(j, F_BOOK_LIST);
				// An absent or empty book_list still reaches ResultOK, with an empty list. Array
				// slots that do not yield an object are skipped, so a list index can differ from
				// its array index: for slots [obj, bad, obj] the list holds 2 entries.
				if (ja != null && ja.length() > 0) {
					JSONObject jo = null;
					BookData	bookData = null;
					int i,s;
					s = ja.length();
					for (i = 0; i < s; i++) {
						jo = JSONUtils326.getJSONObject(ja, i);
						if (jo != null) {
							bookData = new BookData();
							bookData.mBookId = JSONUtils326.getInt(jo, F_BOOK_ID);
							bookData.mBookTmplId = JSONUtils326.getString(jo, F_BOOK_TMPL_ID);
							bookData.mOrderNo = JSONUtils326.getInt(jo, F_ORDER_NO);
							bookData.mOwnerId = JSONUtils326.getString(jo, F_OWNER_ID);
							bookData.mOwnerName = JSONUtils326.getString(jo, F_OWNER_NAME);
							bookData.mtitle = JSONUtils326.getString(jo, F_TITLE);
							bookData.mDetail = JSONUtils326.getString(jo, F_DETAIL);
							bookData.mColorContainer = JSONUtils326.getString(jo, F_COLOR_CONTAINER);
							bookData.mRentalCount = JSONUtils326.getInt(jo, F_RENTAL_CNT);
							bookData.mRentalMaleCount = JSONUtils326.getInt(jo, F_RENTAL_MALE_CNT);
							bookData.mRentalFemaleCount = JSONUtils326.getInt(jo, F_RENTAL_FEMALE_CNT);
							bookData.mRentalUsers = JSONUtils326.getString(jo, F_RENTAL_USERS);
							bookData.mShareType = JSONUtils326.getInt(jo, F_SHARE_TYPE);
							bookData.mLockInfo = JSONUtils326.getString(jo, F_LOCK_INFO);
							bookData.mThumbnail = JSONUtils326.getString(jo, F_THUMBNAIL);
							
							bList.add(bookData);
						}
					}
				}
				ResultOK(token, themeName, bList);
			} else {
				// A result of "error" carries the server's own code in "err"; any other value maps
				// to ApiErrMsg.ERR_JSON_RESULT. In both cases the reply's token is forwarded with
				// the message.
				if (result.equals("error")) {
					err = JSONUtils326.getInt(j, "err");
				} else {
					// unexpected result value
					err = ApiErrMsg.ERR_JSON_RESULT;
				}
				String msg = ApiErrMsg.getErrMsg(mContext, err);
				ResultError(token, err, msg);
			}
		}
	};

	/**
	 * A transport-level failure has no parsed reply, so ResultError receives a null token and a
	 * code and message derived from the VolleyError.
	 */
	private Response.ErrorListener	volleyErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError e) {
			int err;
			err = VolleyErrMsg.getErrCd(e);
			String msg = VolleyErrMsg.getErrMsg(mContext, e);
			ResultError(null, err, msg);
		}
	};

	/**
	 * Builds the POST form from the fields set by setParam plus the caller's token. The tag is set
	 * before queuing so the caller can cancel this request through RequestQueue.cancelAll(tag).
	 */
	public void exec(RequestQueue queue, String token, String reqTag) {
		Map<String,String> params = new HashMap<String,String>();

		params.put("minenia_id", mAccountId);
		params.put("look_minenia_id", mBookOwnerId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);
		JsonBasicRequest req = new JsonBasicRequest(JsonBasicRequest.Method.POST, mUrl, params, volleyOkListener, volleyErrorListener);
		req.setTag(reqTag);
		queue.add(req);
	}
	
	/**
	 * Both hooks are empty, so results and errors are dropped unless a subclass overrides them.
	 */
	protected void ResultOK(String token, String themeName, List<BookData> bList) {}
	protected void ResultError(String token, int err, String msg) {}

}
