/*
 * Requests one page of a fixed book's location records with small thumbnails for a user and theme.
 * setBasicParam fills the identity and copies the owner, book and thumbnail type from
 * CruiseConfig. setListParam optionally changes the page start and size, which default to 1 and
 * 100. exec stores a caller-chosen cacheIndex and sends the POST. When the reply arrives, the
 * listeners pass that index back through ResultOK or ResultError so the caller can match the
 * result to its request. The auth token is kept out of both the parameter log and the response
 * log.
 */
package com.minenia.picturebbs.android;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.minenia.lib.ApiErrMsg;
import com.minenia.lib.VolleyErrMsg;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiSutekiList {
	static final int MODE_VISIBLE = 0;
	static final int MODE_CACHE = 1;
	private static final String CGI = "app_my_suteki_chip_list.php";
	private final String mUrl;
	private static final String F_CRUISE_MINENIA_ID = "look_minenia_id";
	private static final String F_BOOK_ID = "book_id";
	private static final String F_THUMBNAIL_TYPE = "thumbnail_kind";
	private static final String F_CHIP_LIST= "chip_list";
	private static final String F_LIST_INDEX = "no";
	private static final String F_LIST_COUNT = "num";
	static final String F_TITLE = "title";
	static final String F_MARK_DATE = "memory_date";
	static final String F_THUMBNAIL = "thumbnail";
	static final String F_LATITUDE = "latitude";
	static final String F_LONGITUDE = "longitude";
	static final String F_DETAIL = "detail";
	static final String F_VIEW_COUNT = "view_count";
	static final String F_SUTEKI_COUNT = "suteki_num";
	static final String F_CREATE_DATE = "regist_date";
	static final String F_UPDATE = "change_date";
	static final String F_CRUISE_CHIP_ID = "chip_id";
	static final String F_TIME_ZONE = "time_diff";
	private Context mContext;
	/**
	 * Empty-string defaults mean exec sends empty identity values if setBasicParam was never
	 * called.
	 */
	private String mMineniaId = "";
	private String mOwnerId = "";
	private int mBookId;
	private int mThemeId;
	private String mThumbnailType = "";
	/**
	 * The defaults ask for the first 100 entries, and setListParam can change them.
	 */
	private int mListIndex = 1;
	private int mListCount = 100;
	/**
	 * Written by each exec and read when the reply arrives, so with two overlapping calls on one
	 * instance both replies report the later index.
	 */
	private int mCacheIndex;
	
	//======================================================================
	public ApiSutekiList(Context context, int dev_flag){
		this.mContext = context;
		// A positive dev_flag selects the development server; otherwise the production server is
		// used.
		if(dev_flag > 0){
			mUrl = "http://apps.dev.example/web/php/" + CGI;
		}else{
			mUrl = "https://apps.example/web/php/" + CGI;
		}
	}
	
	//======================================================================
	public ApiSutekiList setBasicParam(String minenia_id, int theme_id){
		mMineniaId = minenia_id;
		mThemeId = theme_id;
		mOwnerId = CruiseConfig.CRUISE_MINENIA_ID;
		mBookId = CruiseConfig.CRUISE_BOOK_ID;
		mThumbnailType = CruiseConfig.THUMBNAIL_S;
		return this;
	}
	
	//======================================================================
	public ApiSutekiList setListParam(int index, int count){
		mListIndex = index;
		mListCount = count;
		return this;
	}
	
	            
    //======================================================================
    public void exec(RequestQueue queue, String token, int cacheIndex, String tag){
    	// Stored before the request is queued so that both listeners can hand it back.
    	mCacheIndex = cacheIndex;
        final Map<String, String> params = new HashMap<String, String>();
        params.put("minenia_id", mMineniaId);
        params.put("theme_id", String.valueOf(mThemeId));
        params.put("token", token);
        params.put(F_CRUISE_MINENIA_ID, mOwnerId);
        params.put(F_BOOK_ID, String.valueOf(mBookId));
        params.put(F_THUMBNAIL_TYPE, mThumbnailType);
        // Start index and count are sent only when positive, so the defaults 1 and 100 send both.
        if(mListIndex > 0) params.put(F_LIST_INDEX, String.valueOf(mListIndex));
        if(mListCount > 0) params.put(F_LIST_COUNT, String.valueOf(mListCount));
        params.put(F_TIME_ZONE, "+0:00");
       
        // log the parameters without the auth token
        final Map<String, String> logParams = new HashMap<String, String>(params);
        logParams.remove("token");
        Log.d("ApiSutekiList param", logParams.toString());
        JsonBasicRequest req = new JsonBasicRequest(Method.POST, mUrl, params, volleyOkListener, volleyErrorListener);
        req.setTag(tag);
        queue.add(req);
    }
    
    /*------------------------------------------------------------------------------
     * Response Listener.
     *------------------------------------------------------------------------------
     */
	//======================================================================
    private Listener<JSONObject> volleyOkListener = new Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // The token has to be read here, before it is removed from the response below.
            String result = JSONUtils326.getString(response, "result");
            String token = JSONUtils326.getString(response, "token");
            // the auth token stays out of the log
            response.remove("token");
        	Log.d("API SUTEKI LIST Response:", response);
            if(result.equals("ok")){
            	// The array is handed over unparsed, together with the cacheIndex recorded at exec
            	// time.
            	JSONArray ja = JSONUtils326.getJSONArray(response, "chip_list");
                ResultOK(token, ja, mCacheIndex);
            }else{
                // err is used as read, with no fallback value when it is 0.
                int errCode = JSONUtils326.getInt(response, "err");
            	String errMessage = ApiErrMsg.getErrMsg(mContext, errCode);
            	ResultError(token, mCacheIndex, errCode, errMessage);
            }
        }
    };

    //======================================================================
    private Response.ErrorListener volleyErrorListener = new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            int errCode = VolleyErrMsg.getErrCd(error);
            String errMessage = VolleyErrMsg.getErrMsg(mContext, error);
            // A network failure gives a null token, but the cacheIndex is still returned so the
            // caller can match the failure to its request.
            ResultError(null, mCacheIndex, errCode, errMessage);
        }
    };


    /*------------------------------------------------------------------------------
     * Response Handler.
     *------------------------------------------------------------------------------
     */
	//======================================================================
    protected void ResultOK(String token, JSONArray ja, int cacheIndex){}
    //======================================================================
    protected void ResultError(String token, int cacheIndex, int errCode, String errMessage){}
	

}
