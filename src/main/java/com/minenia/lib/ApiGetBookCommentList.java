/*
 * Fetches one page of comments for a book by POSTing form parameters through a Volley RequestQueue
 * and hands the outcome to two overridable callbacks. A caller builds the object, sets identity
 * and book fields with setBasicParam, optionally sets paging and filters with setListParam, then
 * calls exec. The response listener calls ResultOK when the JSON holds a comment_list array and
 * ResultError otherwise. Network failures reach ResultError through VolleyErrMsg. The paging index
 * and cache flag are instance fields that the listeners read when the response arrives, not when
 * the request is sent.
 */
package com.minenia.lib;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全スートコメント取得API クラス
 */
public class ApiGetBookCommentList {

    // コメントリスト
    public static final String F_COMMENT_LIST = "comment_list";

    // コメントリストの全件数
    public static final String F_ALL_COUNT = "all_num";
    // コメントリストの取得件数
    public static final String F_GET_COUNT = "get_num";

    // コメントリスト子要素のインデックス番号
    public static final String F_LIST_INDEX = "no";
    // コメントリスト子要素の件数
    public static final String F_LIST_COUNT = "number";
    // コメントリスト子要素の性別
    public static final String F_LIST_SEX = "kind";
    // コメントリスト子要素の国
    public static final String F_LIST_COUNTRY = "country";
    // コメントリスト子要素の住所
    public static final String F_LIST_ADDRESS = "address";

    /**
     * Keys read from each entry of the comment_list array; this class only declares them and does
     * not parse them itself.
     */
    public static final String F_COMMENT_ID = "comment_id";
    public static final String F_COMMENT = "comment";
    public static final String F_CREATE_DATE = "regist_date";
    public static final String F_TARGET_MINENIA_ID = "look_minenia_id";
    public static final String F_USER_NAME = "name";
    public static final String F_PROF_PICT_URL = "profile_thumb";
    public static final String F_SEX = "sex";
    public static final String F_BIRTHDAY = "born";
    public static final String F_COUNTRY = "country";
    public static final String F_ADDRESS = "address";
    public static final String F_CHIP_ID = "chip_id";
    public static final String F_BOOK_ID = "book_id";
    public static final String F_CHIP_PICT_URL = "chip_thumb";
    public static final String F_TIME_ZONE = "time_diff";

    // フィルタ:男女
    public static final int FILTER_MALE_FEMALE = 0;
    // フィルタ:男
    public static final int FILTER_MALE = 1;
    // フィルタ:女
    public static final int FILTER_FEMALE = 2;

    // CGI
    private static final String CGI = "app_comment_all2.php";
    
    /**
     * Fixed in the constructor: a positive dev_no selects the development host, and zero or a
     * negative value selects the production host.
     */
    private final String mUrl;
    private Context mContext;
    
    private String mMineniaId = "";
    private int mThemeId;
    private String mOwnerId = "";
    private long mBookId;
    
    /**
     * The defaults request entries from index 1, 30 at a time. exec sends each of these values
     * only while it is above zero.
     */
    private int mListIndex = 1;
    private int mListCount = 30;

    // volley OKリスナ
    private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            String token = JSONUtils326.getString(response, "token");
            // トークンはログに出さない
            response.remove("token");
            Log.d("ApiGetBookComment response", response.toString());
            // Success is decided by whether the comment_list array is present, not by the "result"
            // field that ApiErrMsg checks.
            int all = JSONUtils326.getInt(response, F_ALL_COUNT);
            int get = JSONUtils326.getInt(response, F_GET_COUNT);
            JSONArray ja = JSONUtils326.getJSONArray(response, F_COMMENT_LIST);
            if (ja != null) {
                // mCindex and mCacheFlag are read here at response time, so they stay consistent
                // with the request only while one exec is in flight per instance.
                ResultOK(token, ja, all, get, mCindex, mCacheFlag);
            } else {
                // The server's err code is turned into text through the int overload of ApiErrMsg.
                int errorCd = JSONUtils326.getInt(response, "err");
                String errorMsg = ApiErrMsg.getErrMsg(mContext, errorCd);
                ResultError(token, mCacheFlag, errorCd, errorMsg);
            }
        }
    };

    // volley errリスナ
    private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Volley failures carry no server token, so the callback receives null for it.
            int errorCd = VolleyErrMsg.getErrCd(error);
            String errorMsg = VolleyErrMsg.getErrMsg(mContext, error);
            ResultError(null, mCacheFlag, errorCd, errorMsg);
        }
    };

    /**
     * This field is set only by setListParam and is echoed to ResultOK. Without that call it stays
     * 0, even though the request itself uses index 1.
     */
    private int mCindex;
    private boolean mCacheFlag;
    private int mSexFilter;
    private String mCountryFilter;
    private String mAddressFilter;

    public ApiGetBookCommentList(Context context, int dev_no) {
        mContext = context;
        if (dev_no > 0) {
            mUrl = "http://apps.service-dev.example/web/php/" + CGI;
        } else {
            mUrl = "https://apps.service.example/web/php/" + CGI;
        }
    }

    /**
     * The int book_id widens into the long field, and this method returns this so it can be
     * chained.
     */
    public ApiGetBookCommentList setBasicParam(String minenia_id, int theme_id, String target_id, int book_id) {
        mMineniaId = minenia_id;
        mThemeId = theme_id;
        mOwnerId = target_id;
        mBookId = book_id;
        return this;
    }

    /**
     * cindex is stored twice: mListIndex goes into the request, and mCindex is passed back to
     * ResultOK so the caller knows which page arrived.
     */
    public ApiGetBookCommentList setListParam(int cindex, int cnum, int sex_filter, String country_filter, String address_filter) {
        mListIndex = cindex;
        mListCount = cnum;
        mCindex = cindex;
        mSexFilter = sex_filter;
        mCountryFilter = country_filter;
        mAddressFilter = address_filter;
        return this;
    }

    /**
     * The cache flag is stored before the request is queued, and both listeners pass it back
     * unchanged. The tag lets the caller cancel the request through the queue.
     */
    public void exec(RequestQueue queue, String token, boolean cacheFlag, String tag) {
        mCacheFlag = cacheFlag;
        Map<String,String> params = new HashMap<String,String>();
        params.put("minenia_id", mMineniaId);
        params.put("theme_id", String.valueOf(mThemeId));
        params.put("token", token);
        params.put("look_minenia_id", mOwnerId);
        params.put("book_id", String.valueOf(mBookId));
        if (mListIndex > 0) {
            params.put("no", String.valueOf(mListIndex));
        }
        if (mListCount > 0) {
            params.put("number", String.valueOf(mListCount));
        }
        // The male-and-female filter (0) is sent as no "kind" parameter at all, so only 1 or 2
        // reach the server.
        if (mSexFilter > 0) {
            params.put(F_LIST_SEX, String.valueOf(mSexFilter));
        }
        // Empty or null country and address filters are left out of the request instead of being
        // sent as blank values.
        if (!TextUtils.isEmpty(mCountryFilter)) {
            params.put("country", mCountryFilter);
        }
        if (!TextUtils.isEmpty(mAddressFilter)) {
            params.put("address", mAddressFilter);
        }
        // The time difference is always sent as "+0:00", whatever the device time zone.
        params.put("time_diff", "+0:00");
        // トークンはログに出さない
        Map<String,String> logParams = new HashMap<String,String>(params);
        // The copy is what lets the token be removed for logging while the real params still carry
        // it to the server.
        logParams.remove("token");
        Log.d("ApiGetBookCommentList param", logParams.toString());

        JsonBasicRequest request = new JsonBasicRequest(Request.Method.POST, mUrl, params, volleyOkListener, volleyErrorListener);
        request.setTag(tag);
        queue.add(request);
    }

    // callback
    protected void ResultOK(String token, JSONArray jsonArray, int all, int get, int cindex, boolean cacheFlag) {}
    // callback
    protected void ResultError(String token, boolean cacheFlag, int errorCd, String errorMsg) {}
}
