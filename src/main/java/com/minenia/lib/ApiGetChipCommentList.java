/*
 * Builds a POST request for one chip's comment list, sends it through a Volley queue, and hands
 * the outcome to callbacks that a subclass overrides. A caller names the chip and accounts with
 * setBasicParam, can set paging and filters with setListParam, then calls exec, which turns the
 * stored fields into form parameters. A response counts as a success when it holds a comment_list
 * array; the token, totals, start index and cache flag then go to ResultOK, and anything else is
 * mapped to an error code and message for ResultError.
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

public class ApiGetChipCommentList {
	/**
	 * Sex filter values. exec sends the filter only when it is above zero, so FILTER_MALE_FEMALE
	 * (0) leaves the kind parameter out, while FILTER_FEMALE sends kind=2.
	 */
	public static final int FILTER_MALE_FEMALE = 0;
	public static final int FILTER_MALE = 1;
	public static final int FILTER_FEMALE = 2;

	private static final String CGI = "app_comment.php";

	public static final String F_COMMENT_LIST = "comment_list";
    public static final String F_USER_NAME = "name";
	public static final String F_SEX = "sex";
    public static final String F_BIRTHDAY = "born";
    public static final String F_COUNTRY = "country";
    public static final String F_ADDRESS = "address";
    public static final String F_CREATE_DATE = "regist_date";
    public static final String F_PROF_PICT_URL = "profile_thumb";
    public static final String F_COMMENT = "comment";
    public static final String F_TIME_ZONE = "time_diff";
    public static final String F_TARGET_MINENIA_ID = "look_minenia_id";
    public static final String F_CHIP_ID = "chip_id";
    public static final String F_ALL_COUNT = "all_num";
    public static final String F_GET_COUNT = "get_num";
    public static final String F_LIST_INDEX = "no";
    public static final String F_LIST_COUNT = "number";
    public static final String F_LIST_COUNTRY = "country";
    public static final String F_LIST_ADDRESS = "address";
    public static final String F_LIST_SEX = "kind";
    public static final String F_COMMENT_ID = "comment_id";

    private Context mContext;
    private final String mUrl;

    private String mMineniaId = "";
    private int mThemeId;
    private String mOwnerId = "";
    private long mChipId;

    /**
     * Paging defaults: without a setListParam call, exec sends no=1 and number=30.
     */
    private int mListIndex = 1;
    private int mListCount = 30;
    private int mSexFilter;
    private String mCountryFilter;
    private String mAddressFilter;

    private boolean mCacheFlag;
	/**
	 * Start index that is echoed to ResultOK as cindex. Only setListParam sets it, so it stays 0
	 * with the default paging even though no=1 is sent.
	 */
	private int mCindex;

    public ApiGetChipCommentList(Context context, int isDebug) {
        mContext = context;
        // An isDebug value above zero selects the development base over HTTP. Zero or a negative
        // value selects the production base over HTTPS. CGI is appended in both cases.
        mUrl = new StringBuilder(isDebug > 0 ? "http://apps.devservice.example/web/php/" : "https://apps.service.example/web/php/").append(CGI).toString();
    }

    public ApiGetChipCommentList setBasicParam(String mineniaId, int themeId, String ownerId, long chipId) {
        mMineniaId = mineniaId;
        mThemeId = themeId;
        mOwnerId = ownerId;
        mChipId = chipId;
        return this;
    }

    public ApiGetChipCommentList setListParam(int index, int count, int sex, String country, String address) {
        mListIndex = index;
        mListCount = count;
        mCindex = index;
        mSexFilter = sex;
        mCountryFilter = country;
        mAddressFilter = address;
        return this;
    }

    public void exec(RequestQueue requestQueue, String token, boolean cacheFlag, String tag) {
        // The listeners read this field when the reply arrives, not when exec runs. A second exec
        // on this instance before that point changes the flag reported for the earlier request.
        mCacheFlag = cacheFlag;
        Map<String, String> param = new HashMap<String, String>();

        param.put("minenia_id", mMineniaId);
        param.put("theme_id", String.valueOf(mThemeId));
        param.put("token", token);
        param.put(F_TARGET_MINENIA_ID, mOwnerId);
        param.put(F_CHIP_ID, String.valueOf(mChipId));

        // A zero or negative index or count leaves that parameter out. For example,
        // setListParam(0, 20, ...) sends number=20 and no no.
        if (mListIndex > 0) param.put(F_LIST_INDEX, String.valueOf(mListIndex));
        if (mListCount > 0) param.put(F_LIST_COUNT, String.valueOf(mListCount));
        if (mSexFilter > 0) param.put(F_LIST_SEX, String.valueOf(mSexFilter));
        // A null or empty country or address sends no filter. The country filter uses the same key
        // as the profile country field.
        if (!TextUtils.isEmpty(mCountryFilter)) param.put(F_COUNTRY, mCountryFilter);
        if (!TextUtils.isEmpty(mAddressFilter)) param.put(F_ADDRESS, mAddressFilter);

        // The time offset is always UTC, whatever the device's zone.
        param.put(F_TIME_ZONE, "+0:00");

        Log.d("ApiGetCommentList param", param.toString());
        JsonBasicRequest request = new JsonBasicRequest(Request.Method.POST, mUrl, param, volleyOkListener, volleyErrorListener);
        request.setTag(tag);
        requestQueue.add(request);
	}

    private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d("ApiGetChipComment response", response.toString());

            String token = JSONUtils326.getString(response, "token");
            int allCount = JSONUtils326.getInt(response, F_ALL_COUNT);
            int getCount = JSONUtils326.getInt(response, F_GET_COUNT);
            JSONArray results = JSONUtils326.getJSONArray(response, F_COMMENT_LIST);
            
            // Success depends on whether the comment_list array is present, not on a result field.
            // When the array is missing, err is read and mapped through ApiErrMsg.
            if (results != null) {
            	ResultOK(token, results, allCount, getCount, mCindex, mCacheFlag);
            } else {
            	int errCd = JSONUtils326.getInt(response, "err");
            	String errMsg = ApiErrMsg.getErrMsg(mContext, errCd);
                ResultError(token, mCacheFlag, errCd, errMsg);
            }
        }
    };
    
    private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        	int errCd = VolleyErrMsg.getErrCd(error);
        	String errMsg = VolleyErrMsg.getErrMsg(mContext, error);
            // A transport failure carries no token, so ResultError gets null. The code and text
            // come from VolleyErrMsg rather than ApiErrMsg.
            ResultError(null, mCacheFlag, errCd, errMsg);
        }
    };

    /**
     * These hooks are empty. exec returns nothing, so a subclass must override them to receive
     * results.
     */
    protected void ResultOK(String token, JSONArray results, int allCount, int getCount, int cindex, boolean cacheFlag) {};

    protected void ResultError(String token, boolean cacheFlag, int errCd, String errMsg) {};
}
