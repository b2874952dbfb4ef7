/*
 * Fetches a single chip record by a Volley POST and converts the JSON reply into a ChipData that
 * holds its comment list, suteki list and four attachment lists. A caller constructs it with a dev
 * flag that chooses the host, calls setParam, which returns this for chaining, and then calls
 * exec. The success listener stores the reply's token and chip_id in fields and treats a positive
 * chip_id as success whatever the result string says; otherwise it reports an error code through
 * ResultError. Volley failures go to ResultError with a null token. ResultOK and ResultError are
 * empty here and need a subclass override to receive anything.
 */
package com.minenia.lib;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiGetChip {
	private static final String CGI = "app_chip.php";
	/**
	 * Final and assigned once in the constructor, so the target host cannot change after
	 * construction.
	 */
	private final String mUrl;
	
	private int mThemeId;
	private String mAccountId;
	private String mBookOwnerId;
	private int	mBookId;
	/**
	 * Starts as the chip requested through setParam, but the success listener overwrites it with
	 * the reply's chip_id. A second exec on the same object therefore requests whatever id the
	 * last reply carried, which may be 0 or negative.
	 */
	private long	mChipId;
	private String	mPassword;
	/**
	 * Holds the token from the most recent reply; the success listener writes it and passes it to
	 * ResultOK or ResultError.
	 */
	private String mToken;
	
	private static final String F_OWNER_ID = "minenia_id";
	private static final String F_OWNER_NAME = "name";
	private static final String F_PASSWORD = "password";
	private static final String F_BOOK_ID = "book_id";
	private static final String F_CHIP_ID = "chip_id";
	private static final String F_UPDATE = "change_date";
	private static final String F_LINK_MINENIA_ID = "link_minenia_id";
	private static final String F_LINK_BOOK_ID = "link_book_id";
	private static final	String F_LINK_CHIP_ID = "link_chip_id";
	private static final	String F_SHARE_TYPE = "share_type";
	private static final	String	F_TIME_ZONE = "time_diff";
	private static final	String	F_CHIP_TYPE = "chip_type";
	private static final	String	F_TITLE = "title";
	private static final	String	F_DETAIL = "detail";
	private static final	String	F_EMOTION = "mark";
	private static final	String	F_STAR = "hoshi";
	private static final	String	F_WEATHER = "weather";
	private static final	String	F_LATITUDE = "latitude";
	private static final	String	F_LONGITUDE = "longitude";
	private static final	String	F_COMMENT_CNT = "comment_num";
	private static final	String	F_COMMENT_MALE_CNT = "comment_male_num";
	private static final	String	F_COMMENT_FEMALE_CNT = "comment_female_num";
	private static final	String	F_SUTEKI_MYFLAG = "suteki_flag";
	private static final	String	F_SUTEKI_CNT = "suteki_num";
	private static final	String	F_SUTEKI_MALE_CNT = "suteki_male_num";
	private static final	String	F_SUTEKI_FEMALE_CNT = "suteki_female_num";
	private static final	String	F_CONTAINER1 = "client_container1";
	private static final	String	F_CONTAINER2 = "client_container2";
	private static final	String	F_MARKING_DATE = "memory_date";
	private static final	String	F_CREATE_DATE = "regist_date";
	private static final	String	F_VIEW_COUNT = "view_count";
	private static final	String	F_NG_FLAG = "ng_flag";
	
	private static final	String	F_PHOTO = "photo";
	private static final	String	F_MOVIE = "movie";
	private static final	String	F_AUDIO = "audiofile";
	private static final	String	F_FILE = "etcfile";
	private static final	String	F_COMMENT_LIST = "comment_list";
	private static final	String	F_SUTEKI_USER = "suteki_user";
	private static final	String	F_THUMBNAIL = "thumbnail";
	
	private Context mContext;
	
	/**
	 * Uses the same host rule as ApiGetBookList: devFlag above zero picks the plain-HTTP
	 * development server, otherwise the HTTPS server.
	 */
	public ApiGetChip(Context context, int devFlag) {
		mContext = context;
		if (devFlag > 0) {
			mUrl = "http://apps.dev-server.example/web/php/" + CGI;
		} else {
			mUrl = "https://apps.app-server.example/web/php/" + CGI;
		}
	}
	
	/**
	 * Returns this so the call can chain straight into exec, as in new ApiGetChip(ctx,
	 * 0).setParam(id, theme, owner, book, chip, null).exec(queue, token, tag). A null bookOwn or
	 * an empty pswd leaves that field out of the request.
	 */
	public ApiGetChip setParam(String id, int theme, String bookOwn, int bookId, long chipId, String pswd) {
		mAccountId = id;
		mThemeId = theme;
		mBookOwnerId = bookOwn;
		mBookId = bookId;
		mChipId = chipId;
		mPassword = pswd;
		return this;
	}
		
	private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {
		@SuppressWarnings("deprecation")
		@Override
		public void onResponse(JSONObject j) {
			Log.d("API GET CHIP RESPONSE:", j);
			int err = 0;
			ChipData cdata = new ChipData();
			int i, s;
			String result = JSONUtils326.getString(j, "result");
			// The token and chip id are read before the success test so that the error branch can
			// also pass this reply's token on.
			mToken = JSONUtils326.getString(j, "token");
			mChipId = JSONUtils326.getLong(j, F_CHIP_ID);
			// Success is decided by a positive chip_id, not by the result string. A reply with
			// chip_id 0 falls to the else branch, which gives ApiErrMsg.ERR_JSON_RESULT if result
			// is "ok" and the server's err if result is "error".
			if (mChipId > 0) {
				cdata.mChipId = mChipId;
				cdata.mLinkMineniaId = JSONUtils326.getString(j, F_LINK_MINENIA_ID);
				cdata.mLinkBookId = JSONUtils326.getLong(j, F_LINK_BOOK_ID);
				cdata.mLinkChipId = JSONUtils326.getLong(j, F_LINK_CHIP_ID);
				cdata.mViewCount = JSONUtils326.getLong(j, F_VIEW_COUNT);
				
				cdata.mOwnerId = JSONUtils326.getString(j, F_OWNER_ID);
				cdata.mName = JSONUtils326.getString(j, F_OWNER_NAME);
				cdata.mShareType = JSONUtils326.getInt(j, F_SHARE_TYPE);
				cdata.mChipType = JSONUtils326.getString(j, F_CHIP_TYPE);
				cdata.mTitle = JSONUtils326.getString(j, F_TITLE);
				cdata.mDetail = JSONUtils326.getString(j, F_DETAIL);
				cdata.mEmotion = JSONUtils326.getInt(j, F_EMOTION);
				cdata.mStar = JSONUtils326.getInt(j, F_STAR);
				cdata.mWeather = JSONUtils326.getInt(j, F_WEATHER);
				cdata.mLatitude = JSONUtils326.getDouble(j, F_LATITUDE);
				cdata.mLongitude = JSONUtils326.getDouble(j, F_LONGITUDE);
				cdata.mCommentCount = JSONUtils326.getInt(j, F_COMMENT_CNT);
				cdata.mCommentCountMale = JSONUtils326.getInt(j, F_COMMENT_MALE_CNT);
				cdata.mCommentCountFemale = JSONUtils326.getInt(j, F_COMMENT_FEMALE_CNT);
				cdata.mSutekiMyFlag = JSONUtils326.getLong(j, F_SUTEKI_MYFLAG);
				cdata.mSutekiCount = JSONUtils326.getInt(j, F_SUTEKI_CNT);
				cdata.mSutekiCountMale = JSONUtils326.getInt(j, F_SUTEKI_MALE_CNT);
				cdata.mSutekiCountFemale = JSONUtils326.getInt(j, F_SUTEKI_FEMALE_CNT);
				cdata.mContainer1 = JSONUtils326.getString(j, F_CONTAINER1);
				cdata.mContainer2 = JSONUtils326.getString(j, F_CONTAINER2);
				cdata.mThumbnail = JSONUtils326.getJSONObject(j, F_THUMBNAIL);
				
				// The three dates arrive as strings and are stored as the long values
				// FormatUtils326.longDateUTC returns; each comment's regist_date is converted the
				// same way.
				cdata.mMarkingDate = FormatUtils326.longDateUTC(JSONUtils326.getString(j, F_MARKING_DATE));
				cdata.mCreateDate = FormatUtils326.longDateUTC(JSONUtils326.getString(j, F_CREATE_DATE));
				
				cdata.mUpdate = FormatUtils326.longDateUTC(JSONUtils326.getString(j, F_UPDATE));
				cdata.mNgFlag = JSONUtils326.getInt(j, F_NG_FLAG);
				JSONObject jo = null;
				JSONArray	ja = null;
//コメント一覧
				ja = JSONUtils326.getJSONArray(j, F_COMMENT_LIST);
				if (ja != null && ja.length() > 0) {
					s = ja.length();
					for (i = 0; i < s; i++) {
						// A fresh entry is added before the slot is read, so the list gets exactly
						// one entry per array slot and get(i) matches array index i. A slot that
						// is not an object leaves a default SutekiCommentData at that index
						// instead of being skipped.
						cdata.mCommentList.add(new SutekiCommentData());
						jo = JSONUtils326.getJSONObject(ja, i);
						if (jo != null) {
							cdata.mCommentList.get(i).mNo = JSONUtils326.getInt(jo, "no");
							cdata.mCommentList.get(i).mMineniaId = JSONUtils326.getString(jo, "minenia_id");
							cdata.mCommentList.get(i).mName = JSONUtils326.getString(jo, "name");
							cdata.mCommentList.get(i).mSex = JSONUtils326.getString(jo, "sex");
							cdata.mCommentList.get(i).mBirthday = JSONUtils326.getString(jo, "born");
							cdata.mCommentList.get(i).mCountry = JSONUtils326.getString(jo, "country");
							cdata.mCommentList.get(i).mAddress = JSONUtils326.getString(jo, "address");
							cdata.mCommentList.get(i).mChipId = JSONUtils326.getLong(jo, "chip_id");
							cdata.mCommentList.get(i).mCommentId = JSONUtils326.getInt(jo, "comment_id");
							cdata.mCommentList.get(i).mComment = JSONUtils326.getString(jo, "comment");
							cdata.mCommentList.get(i).mRegistryDate = FormatUtils326.longDateUTC(JSONUtils326.getString(jo, "regist_date"));
						}
					}
				}
				
				Log.d("API CHIP GET COMMENT SIZE", cdata.mCommentList.size());
// すてき一覧
				ja = JSONUtils326.getJSONArray(j, F_SUTEKI_USER);
				if (ja != null && ja.length() > 0) {
					s = ja.length();
					for (i = 0; i < s; i++) {
						// Uses the same one-entry-per-slot scheme as the comment list. Suteki
						// entries fill only identity fields and regist_date, with no chip id,
						// comment id or comment text.
						cdata.mSutekiList.add(new SutekiCommentData());
						jo = JSONUtils326.getJSONObject(ja, i);
						if (jo != null) {
							cdata.mSutekiList.get(i).mNo = JSONUtils326.getInt(jo, "no");
							cdata.mSutekiList.get(i).mMineniaId = JSONUtils326.getString(jo, "minenia_id");
							cdata.mSutekiList.get(i).mName = JSONUtils326.getString(jo, "name");
							cdata.mSutekiList.get(i).mSex = JSONUtils326.getString(jo, "sex");
							cdata.mSutekiList.get(i).mBirthday = JSONUtils326.getString(jo, "born");
							cdata.mSutekiList.get(i).mCountry = JSONUtils326.getString(jo, "country");
							cdata.mSutekiList.get(i).mAddress = JSONUtils326.getString(jo, "address");
							cdata.mSutekiList.get(i).mRegistryDate = FormatUtils326.longDateUTC(JSONUtils326.getString(jo, "regist_date"));
						}
					}
				}

// 画像ファイル一覧
				ja = JSONUtils326.getJSONArray(j, F_PHOTO);
				if (ja != null && ja.length() > 0) {
					s = ja.length();
					for (i = 0; i < s; i++) {
						// Photo and movie entries fill only url and pos, taken from pos_id. The
						// audio and generic file lists below also read file_name. All four lists
						// add one FileListData per slot, so each index matches its array index.
						cdata.mPhoto.add(new FileListData());
						jo = JSONUtils326.getJSONObject(ja, i);
						if (jo != null) {
							cdata.mPhoto.get(i).url = JSONUtils326.getString(jo, "url");
							cdata.mPhoto.get(i).pos = JSONUtils326.getInt(jo, "pos_id");
						}
					}
				}
			
// 動画ファイル一覧
				ja = JSONUtils326.getJSONArray(j, F_MOVIE);
				if (ja != null && ja.length() > 0) {
					s = ja.length();
					for (i = 0; i < s; i++) {
						cdata.mMovie.add(new FileListData());
						jo = JSONUtils326.getJSONObject(ja, i);
						if (jo != null) {
							cdata.mMovie.get(i).url = JSONUtils326.getString(jo, "url");
							cdata.mMovie.get(i).pos = JSONUtils326.getInt(jo, "pos_id");
						}
					}
				}
			
// 音楽ファイル一覧
				ja = JSONUtils326.getJSONArray(j, F_AUDIO);
				if (ja != null && ja.length() > 0) {
					s = ja.length();
					for (i = 0; i < s; i++) {
						cdata.mAudio.add(new FileListData());
						jo = JSONUtils326.getJSONObject(ja, i);
						if (jo != null) {
							cdata.mAudio.get(i).fileName = JSONUtils326.getString(jo, "file_name");
							cdata.mAudio.get(i).url = JSONUtils326.getString(jo, "url");
							cdata.mAudio.get(i).pos = JSONUtils326.getInt(jo, "pos_id");
						}
					}
				}
			
// ファイル一覧
				ja = JSONUtils326.getJSONArray(j, F_FILE);
				if (ja != null && ja.length() > 0) {
					s = ja.length();
					for (i = 0; i < s; i++) {
						cdata.mFile.add(new FileListData());
						jo = JSONUtils326.getJSONObject(ja, i);
						if (jo != null) {
							cdata.mFile.get(i).fileName = JSONUtils326.getString(jo, "file_name");
							cdata.mFile.get(i).url = JSONUtils326.getString(jo, "url");
							cdata.mFile.get(i).pos = JSONUtils326.getInt(jo, "pos_id");
						}
					}
				}
			
				// Passes the token stored from this reply, not the one the caller gave to exec.
				ResultOK(mToken, cdata);
			} else {
				// Both error sources end in a message from ApiErrMsg for the chosen code. The
				// token still comes from this reply.
				if (result.equals("error")) {
					err = JSONUtils326.getInt(j, "err");
				} else {
					// unexpected result value
					err = ApiErrMsg.ERR_JSON_RESULT;
				}
				String msg = ApiErrMsg.getErrMsg(mContext, err);
				Log.d("API GET CHIP ERROR RESULT:" + err, msg);
				ResultError(mToken, err, msg);
			}
		}
	};

	/**
	 * A transport failure has no parsed body, so the token is null and both the code and the
	 * message come from VolleyErrMsg.
	 */
	private Response.ErrorListener	volleyErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError e) {
			int err;
			err = VolleyErrMsg.getErrCd(e);
			String msg = VolleyErrMsg.getErrMsg(mContext, e);
			Log.d("API GET CHIP ERROR VOLLEY:", e);
			ResultError(null, err, msg);
		}
	};

	/**
	 * The theme, book and chip ids are always sent as decimal strings, so a field left unset goes
	 * out as "0". minenia_id and the caller's token are sent as given, even when null.
	 */
	public void exec(RequestQueue queue, String token, String reqTag) {
		Map<String,String> params = new HashMap<String,String>();
	
		params.put("minenia_id", mAccountId);
		params.put("theme_id", String.valueOf(mThemeId));
		params.put("token", token);
		// look_minenia_id is sent only when a book owner was given.
		if (mBookOwnerId != null) {
			params.put("look_minenia_id", mBookOwnerId);
		}
		// The book and chip ids use the same keys the reply is parsed with, F_BOOK_ID and
		// F_CHIP_ID.
		params.put(F_BOOK_ID, String.valueOf(mBookId));
		params.put(F_CHIP_ID, String.valueOf(mChipId));
		// time_diff is always sent as "+0:00", whatever the device's time zone.
		params.put(F_TIME_ZONE, "+0:00");
		// TextUtils.isEmpty is true for both null and "", so the password key is sent only when
		// there is at least one character.
		if (!TextUtils.isEmpty(mPassword)) {
			params.put(F_PASSWORD, mPassword);
		}
		
		Log.d("API GET CHIP PARAM:", params);
		// The request is tagged before it is queued so that cancelAll(reqTag) on the queue can
		// also drop this request.
		JsonBasicRequest req = new JsonBasicRequest(JsonBasicRequest.Method.POST, mUrl, params, volleyOkListener, volleyErrorListener);
		req.setTag(reqTag);
		queue.add(req);
	}
	
	/**
	 * Both hooks are empty, so the parsed ChipData or the error is discarded unless a subclass
	 * overrides them.
	 */
	protected void ResultOK(String token, ChipData chipData) {}
	protected void ResultError(String token, int err, String msg) {}
	
}
