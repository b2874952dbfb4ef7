/*
 * Deletes one stored location record on the server by POSTing its chip id together with the user,
 * theme and token. setParam must run before exec, because exec reads the three stored values into
 * the form map. exec then queues a JsonBasicRequest whose two listener fields turn the reply into
 * calls to the empty, overridable ResultOK and ResultError hooks. Success is judged only by a
 * result field equal to "ok".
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

import org.json.JSONObject;

public class ApiLMDelete {
	public static final String F_CRUISE_MINENIA_ID = "look_minenia_id";
	public static final String F_CRUISE_BOOK_ID = "book_id";
	public static final String F_CRUISE_CHIP_ID = "chip_id";
	/**
	 * Used only to look up error message text.
	 */
	private Context mContext;
	private final String mUrl;
	/**
	 * Appended to the base URL chosen in the constructor.
	 */
	private static final String CGI = "app_gps_bookmark_delete.php";
	private String mMineniaId;
	private int mThemeId;
	private long mChipId;
	
	//======================================================================
	public ApiLMDelete(Context context, int dev_flag){
		this.mContext = context;
		String urlheader;
		// A positive dev_flag selects the development server, and zero or a negative value selects
		// the production one.
		if(dev_flag > 0){
			urlheader = "http://apps.dev.example/web/php/";
		}else{
			urlheader = "https://apps.example/web/php/";
		}
		mUrl = urlheader + CGI;
	}
	
	//======================================================================
	public ApiLMDelete setParam(String minenia_id, int theme_id, long chip_id){
		mMineniaId = minenia_id;
		mThemeId = theme_id;
		mChipId = chip_id;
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
        
        // The owner and book ids are fixed CruiseConfig values, so only the chip id chooses which
        // record is removed.
        params.put(F_CRUISE_MINENIA_ID, CruiseConfig.CRUISE_MARK_MINENIA_ID);
        params.put(F_CRUISE_BOOK_ID, String.valueOf(CruiseConfig.CRUISE_MARK_BOOK_ID));
        // String.valueOf on the long id, so 1024 is sent as "1024".
        params.put(F_CRUISE_CHIP_ID, String.valueOf(mChipId));
  
        JsonBasicRequest req = new JsonBasicRequest(Method.POST, mUrl, params, volleyOkListener, volleyErrorListener);
        // Lets the caller cancel the request through the queue by this tag.
        req.setTag(tag);
        queue.add(req);
        Log.d("ApiLMDelete", "exec tag:" + tag);
    }
    
    /*------------------------------------------------------------------------------
     * Response Listener.
     *------------------------------------------------------------------------------
     */
	//======================================================================
    private Listener<JSONObject> volleyOkListener = new Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
        	Log.d("ApiLMDelete", "responce:" + response.toString());
            String result = JSONUtils326.getString(response, "result");
            // The token is read before branching so that it reaches either hook.
            String token = JSONUtils326.getString(response, "token");
            // Only the exact string "ok" counts as success; "OK" or any other value goes to the
            // error branch.
            if(result.equals("ok")){
                ResultOK(token);
            }else{
                // err is passed on as read, with no substitute value when it is 0.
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
            // Network failures carry no server reply, so ResultError gets a null token.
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
	protected void ResultOK(String token){}
    //======================================================================
    protected void ResultError(String token, int errCode, String errMessage){}
}
