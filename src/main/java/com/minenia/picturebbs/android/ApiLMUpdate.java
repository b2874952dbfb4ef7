/*
 * Changes an existing location record on the server, identified by chip id. The record's title,
 * detail text, date, centre point and south-west/north-east box are replaced. setParam supplies
 * the user and theme and setData supplies the record; both are chainable and both are needed
 * before exec. exec copies every field into a form map and queues a POST on the given Volley
 * queue. A positive chip_id in the reply means success and goes to ResultOK; otherwise the err
 * code goes to ResultError, and both hooks are empty for subclasses to override.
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
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiLMUpdate {
	/**
	 * Public form keys used by exec; the pair numbered 1 is the south-west corner and the pair
	 * numbered 2 is the north-east corner.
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
	public static final String F_CHIP_TYPE = "chip_type";
	public static final String F_TIMEZONE = "time_diff";
	public static final String F_SHARE_TYPE = "share_type";
	/**
	 * Used only to look up error message text.
	 */
	private Context mContext;
	/**
	 * Final, and set once in the constructor, so an instance always targets one server.
	 */
	private final String mUrl;
	private static final String CGI = "app_gps_bookmark_change.php";
	private String mMineniaId;
	private int mThemeId;
	private long mChipId;
	private long mMarkDate;
	private String mTitle;
	private String mAddress;
	private double mLatitude;
	private double mLongitude;
	private double mSouthLatitude;
	private double mWestLongitude;
	private double mNorthLatitude;
	private double mEastLongitude;
	
	//======================================================================
	public ApiLMUpdate(Context context, int dev_flag){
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
	public ApiLMUpdate setParam(String minenia_id, int theme_id){
		mMineniaId = minenia_id;
		mThemeId = theme_id;
		return this;
	}
	
	//======================================================================
	public ApiLMUpdate setData(long chip_id, long memory_date, String title, double center_lat, double center_lng, double south_lat, double west_lng, double north_lat, double east_lng, String address){
		mChipId = chip_id;
		mMarkDate = memory_date;
		mTitle = title;
		mAddress = address;
		mLatitude = center_lat;
		mLongitude = center_lng;
		mSouthLatitude = south_lat;
		mNorthLatitude = north_lat;
		mWestLongitude = west_lng;
		mEastLongitude = east_lng;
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
        
        // The owner and book ids come from CruiseConfig constants, not from this object.
        params.put(F_CRUISE_MINENIA_ID, CruiseConfig.CRUISE_MARK_MINENIA_ID);
        params.put(F_CRUISE_BOOK_ID, String.valueOf(CruiseConfig.CRUISE_MARK_BOOK_ID));
        // For example, chip_id 57 sends "57", while an instance that never got setData sends "0".
        params.put(F_CRUISE_CHIP_ID, String.valueOf(mChipId));
        params.put(F_TITLE, mTitle);
        params.put(F_ADDRESS, mAddress);
        // The date text comes from FormatUtils326.stringDateUTC, and time_diff is sent as the
        // fixed "+0:00".
        params.put(F_MARK_DATE, FormatUtils326.stringDateUTC(mMarkDate));
        // String.valueOf(double) gives, for example, "35.6812" for 35.6812 and "139.0" for 139.0.
        params.put(F_CENTER_LATITUDE, String.valueOf(mLatitude));
        params.put(F_CENTER_LONGITUDE, String.valueOf(mLongitude));
        params.put(F_SOUTH_LATITUDE, String.valueOf(mSouthLatitude));
        params.put(F_WEST_LONGITUDE, String.valueOf(mWestLongitude));
        params.put(F_NORTH_LATITUDE, String.valueOf(mNorthLatitude));
        params.put(F_EAST_LONGITUDE, String.valueOf(mEastLongitude));
        params.put(F_CHIP_TYPE, CruiseConfig.CHIP_TYPE);
        params.put(F_SHARE_TYPE, String.valueOf(CruiseConfig.SHARE_TYPE));
        params.put(F_TIMEZONE, "+0:00");
        
        JsonBasicRequest req = new JsonBasicRequest(Method.POST, mUrl, params, volleyOkListener, volleyErrorListener);
        // The tag lets the caller cancel this request through the queue.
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
        	Log.d("ApiLMEdit", "responce:" + response.toString());
            String token = JSONUtils326.getString(response, "token");
            // Success is read from the reply's chip_id, not from a result field: 57 leads to
            // ResultOK(token, 57), while 0 or below takes the error branch.
            int chipid = JSONUtils326.getInt(response, "chip_id");
            if(chipid > 0){
                ResultOK(token,  chipid);
            }else{
                int errCode = JSONUtils326.getInt(response, "err");
                // fallback code when the server returns no error code
                if(errCode == 0) errCode = 808;
            	String errMessage = ApiErrMsg.getErrMsg(mContext, errCode);
            	ResultError(token, errCode, errMessage);
            }
        }
    };

    //======================================================================
    private Response.ErrorListener volleyErrorListener = new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // There is no reply to read, so the token passed on is null.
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
	protected void ResultOK(String token, long chip_id){}
    //======================================================================
    protected void ResultError(String token, int errCode, String errMessage){}
}
