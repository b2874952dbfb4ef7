/*
 * Posts the requester, theme, book owner, book id, thumbnail kind and paging to the my-suteki chip
 * list endpoint. The raw chip_list array comes back through overridable callbacks. setBasicParam
 * and setListParam store fields that exec turns into form parameters. exec also records a cache
 * index chosen by the caller, which both callbacks echo back unchanged. Only a result of "ok"
 * counts as success; any other result is reported with the server's err code.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiMySutekiList {
    private static final String CGI = "app_my_suteki_chip_list.php";

    static final String F_CRUISE_CHIP_ID = "chip_id";
    static final String F_SUTEKI_COUNT = "suteki_num";
    static final String F_VIEW_COUNT = "view_count";
    static final String F_TITLE = "title";
    static final String F_CREATE_DATE = "regist_date";
    static final String F_UPDATE = "change_date";
    static final String F_MARK_DATE = "memory_date";

    static final String F_DETAIL = "detail";
    static final String F_LATITUDE = "latitude";
    static final String F_LONGITUDE = "longitude";
    static final String F_THUMBNAIL = "thumbnail";
    private static final String F_THUMBNAIL_TYPE = "thumbnail_kind";

    static final String F_TIME_ZONE = "time_diff";

    private static final String F_CRUISE_MINENIA_ID = "look_minenia_id";
    private static final String F_BOOK_ID = "book_id";
    private static final String F_CHIP_LIST = "chip_list";

    static final int MODE_VISIBLE = 0;
    static final int MODE_CACHE = 1;

    private static final String F_LIST_INDEX = "no";
    private static final String F_LIST_COUNT = "num";

    private Context mContext;
    private final String mUrl;

    private String mMineniaId = "";
    private int mThemeId;
    private String mOwnerId = "";
    private int mBookId;
    /**
     * exec adds thumbnail_kind without a check, so it is always sent, empty by default.
     */
    private String mThumbnailType = "";

    /**
     * Paging defaults: no=1 and num=100 unless setListParam changes them. The count key here is
     * num, not number as in the comment list request.
     */
    private int mListIndex = 1;
    private int mListCount = 100;
    /**
     * Set on each exec and read by the listeners when the reply arrives. A later exec on this
     * instance before then changes the index reported for the earlier request.
     */
    private int mCacheIndex;

    public ApiMySutekiList(Context context, int isDebug) {
        mContext = context;

        // isDebug above zero selects the development base over HTTP. Otherwise the production base
        // over HTTPS is used.
        if (isDebug > 0) {
            mUrl = "http://apps.devservice.example/web/php/" + CGI;
        } else {
            mUrl = "https://apps.service.example/web/php/" + CGI;
        }
    }

    public ApiMySutekiList setBasicParam(String mineniaId, int themeId, String bookOwnerMineniaId, int bookId) {
        mMineniaId = mineniaId;
        mThemeId = themeId;
        mOwnerId = bookOwnerMineniaId;
        mBookId = bookId;
        return this;
    }

    public ApiMySutekiList setListParam(int index, int count, String thumbnailType) {
        mListIndex = index;
        mListCount = count;
        mThumbnailType = thumbnailType;
        return this;
    }

    public void exec( RequestQueue requestQueue, String token, int cacheIndex, String tag) {
        mCacheIndex = cacheIndex;
        Map<String, String> param = new HashMap<String, String>();

        param.put("minenia_id", mMineniaId);
        param.put("theme_id", String.valueOf(mThemeId));
        param.put("token", token);

        param.put(F_CRUISE_MINENIA_ID, mOwnerId);
        param.put(F_BOOK_ID, String.valueOf(mBookId));
        param.put(F_THUMBNAIL_TYPE, mThumbnailType);

        // A zero or negative index or count leaves that parameter out. For example,
        // setListParam(0, 50, "") sends num=50 and no no.
        if (mListIndex > 0) param.put(F_LIST_INDEX, String.valueOf(mListIndex));
        if (mListCount > 0) param.put(F_LIST_COUNT, String.valueOf(mListCount));

        // The time offset is always UTC, whatever the device's zone.
        param.put(F_TIME_ZONE, "+0:00");

        Log.d("ApiSutekiList param", param.toString());
        JsonBasicRequest request = new JsonBasicRequest(Request.Method.POST, mUrl, param, volleyOkListener, volleyErrorListener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d("API SUTEKI LIST Response:", response);

            String result = JSONUtils326.getString(response, "result");
            String token = JSONUtils326.getString(response, "token");

            // Unlike the profile and account requests, any result other than "ok" reads err
            // directly. There is no fallback code for an unknown result value.
            if (result.equals("ok")) {
                // The array is passed on as received; the ResultOK override has to read each chip.
                JSONArray results = JSONUtils326.getJSONArray(response, F_CHIP_LIST);
                ResultOK(token, results, mCacheIndex);
            } else {
            	int errCd = JSONUtils326.getInt(response, "err");
            	String errMsg = ApiErrMsg.getErrMsg(mContext, errCd);
                ResultError(token, mCacheIndex, errCd, errMsg);
            }
        }
    };

    private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        	int errCd = VolleyErrMsg.getErrCd(error);
        	String errMsg = VolleyErrMsg.getErrMsg(mContext, error);
            // A transport failure has no token, so null is passed along with the stored cache
            // index.
            ResultError(null, mCacheIndex, errCd, errMsg);
        }
    };

    /**
     * Empty hooks. A subclass overrides them to receive the chip array or the error, each tagged
     * with the cache index given to exec.
     */
    protected void ResultOK(String token, JSONArray chipList, int cacheIndex) {};

    protected void ResultError(String token, int cacheIndex, int errCd, String errMsg) {};
}
