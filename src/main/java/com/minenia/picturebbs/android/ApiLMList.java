/*
 * Fetches the stored location records for one owner and book as a JSON array. After setParam sets
 * the user and theme, exec POSTs them with the token, the CruiseConfig owner and book ids and a
 * fixed time_diff, and queues the request. A reply whose result is "ok" has its chip_list array
 * handed to ResultOK. Any other result, and any network failure, goes to ResultError. Both hooks
 * are empty and meant to be overridden.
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

public class ApiLMList {
	/**
	 * Public key names; the request built in exec uses only the owner, book and time_diff keys
	 * from this set.
	 */
	public static final String F_CRUISE_MINENIA_ID = "look_minenia_id";
	public static final String F_CRUISE_BOOK_ID = "book_id";
	public static final String F_CRUISE_CHIP_ID = "chip_id";
	public static final String F_TITLE = "title";
	public static final String F_ADDRESS = "detail";
	public static final String F_MARK_DATE = "memory_date";
	public static final String F_CENTER_LATITUDE = "latitude";
	public static final String F_CENTER_LONGITUDE = "longitude";
	public static final String F_SOUTH_LATITUDE = "latitude1";
	public static final String F_WEST_LONGITUDE = "longitude1";
	public static final String F_NORTH_LATITUDE = "latitude2";
	public static final String F_EAST_LONGITUDE = "longitude2";
	public static final String F_MY_CHIP_ID = "my_chip_id";
	public static final String F_CHIP_LIST = "chip_list";
	public static final String F_CHIP_TYPE = "chip_type";
	public static final String F_TIMEZONE = "time_diff";
	public static final String F_SHARE_TYPE = "share_type";
	public static final String F_UPDATE = "change_date";
	/**
	 * Used only to look up error message text.
	 */
	private Context mContext;
	private final String mUrl;
	private static final String CGI = "app_gps_bookmark_list.php";
	private String mMineniaId;
	private int mThemeId;
	
	//======================================================================
	public ApiLMList(Context context, int dev_flag){
		this.mContext = context;
		String urlheader;
		// A positive dev_flag selects the development server; otherwise the production server is
		// used.
		if(dev_flag > 0){
			urlheader = "http://apps.dev.example/web/php/";
		}else{
			urlheader = "https://apps.example/web/php/";
		}
		mUrl = urlheader + CGI;
	}
	
	//======================================================================
	public ApiLMList setParam(String minenia_id, int theme_id){
		mMineniaId = minenia_id;
		mThemeId = theme_id;
		return this;
	}
	
	/*------------------------------------------------------------------------------
     * Api Executor.
     *------------------------------------------------------------------------------
     */     
    //======================================================================
    public void exec(RequestQueue queue, String token, String tag){        
        final Map<String, String> params = new HashMap<String, String>();
        params.put("minenia_id", mMineniaId);
        params.put("theme_id", String.valueOf(mThemeId));
        params.put("token", token);
        
        // Owner and book are read from CruiseConfig at each exec rather than set on the instance,
        // so only the requesting user and theme vary between instances.
        params.put(F_CRUISE_MINENIA_ID, CruiseConfig.CRUISE_MARK_MINENIA_ID);
        params.put(F_CRUISE_BOOK_ID, String.valueOf(CruiseConfig.CRUISE_MARK_BOOK_ID));
        // A fixed "+0:00" time_diff, the same value that the create and update requests send.
        params.put(F_TIMEZONE, "+0:00");
        
        
        // Both outcomes come back through the listener fields declared below.
        JsonBasicRequest req = new JsonBasicRequest(Method.POST, mUrl, params, volleyOkListener, volleyErrorListener);
        req.setTag(tag);
        queue.add(req);
        Log.d("ApiLMEdit", "exec tag:" + tag);
    }
    
    /*------------------------------------------------------------------------------
     * Response Listener.
     *------------------------------------------------------------------------------
     */
	//======================================================================
    private Listener<JSONObject> volleyOkListener = new Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
        	Log.d("API CHIP LIST Response:", response);
            // Result and token are both read before branching so that the token reaches either
            // hook.
            String result = JSONUtils326.getString(response, "result");
            String token = JSONUtils326.getString(response, "token");
            // An exact match with "ok" is the only success case.
            if(result.equals("ok")){
                //OKだったとき
            	JSONArray ja = JSONUtils326.getJSONArray(response, "chip_list");
            	ResultOK(token, ja);
            }else{
                //NGだったとき
                int errCode = JSONUtils326.getInt(response, "err");
            	String errMessage = ApiErrMsg.getErrMsg(mContext, errCode);
            	ResultError(token, errCode, errMessage);
            }
        }
    };

    //======================================================================
    private Response.ErrorListener volleyErrorListener = new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Network errors have no reply to read, so the token passed on is null.
            int errCode = VolleyErrMsg.getErrCd(error);
            String errMessage = VolleyErrMsg.getErrMsg(mContext, error);
            ResultError(null, errCode, errMessage);
        }
    };


    /*------------------------------------------------------------------------------
     * Response Handler.
     *------------------------------------------------------------------------------
     */
	//======================================================================
	protected void ResultOK(String token, JSONArray chipList){}
    //======================================================================
    protected void ResultError(String token, int errCode, String errMessage){}
}
