/*
 * Sends a violation report to the app_report_send.php script with Volley and turns the JSON reply
 * into one of two callbacks. A caller builds the object, fills it with setParam, then calls exec
 * with a RequestQueue. The queued POST later reaches volleyOkListener or volleyErrorListener,
 * which call ResultOK or ResultError. Both hooks are empty here, so only a subclass that overrides
 * them sees the outcome.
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

public class ApiReportViolation {
	/**
	 * Public keys of the report-specific POST fields, also used by exec; the shared fields
	 * minenia_id, theme_id and token are written as literals there.
	 */
	public static final String F_OWNER_MINENIA_ID	= "look_minenia_id";
	public static final String F_CHIP_ID			= "chip_id";
	public static final String F_TITLE				= "title";
	public static final String F_NAME				= "name";
	
	private static final String CGI = "app_report_send.php";
	
	
	private Context mContext;
	private final String mUrl;
	
	private String mMineniaId;
	private int mThemeId;
	private String mOwnerMineniaId;
	private long mChipId;
	private String mTitle;
	private String mName;
	
	public ApiReportViolation( Context context, int devFlag ){
		this.mContext = context;
		
		StringBuilder builder = new StringBuilder();
		// A positive devFlag selects the plain-http base address, and zero or negative the https
		// one; the script name is appended here once, so mUrl stays fixed for the object's life.
		builder.append( devFlag > 0 ? "http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/" );
		builder.append( CGI );
		mUrl = builder.toString();
	}
	
	/**
	 * Only stores the values and returns this so exec can be chained; nothing is checked, and exec
	 * sends whatever was stored, with the int and long turned to text by String.valueOf.
	 */
	public ApiReportViolation setParam(
			 String mineniaId
			,int	themeId
			,String	ownerMineniaId
			,long	chipId
			,String title
			,String name
			){
		
		this.mMineniaId		= mineniaId;
		this.mThemeId		= themeId;
		this.mOwnerMineniaId	= ownerMineniaId;
		this.mChipId			= chipId;
		this.mTitle				= title;
		this.mName				= name;
		
		return this;
	}
	
	public void exec( RequestQueue requestQueue, String token, String tag ){
		Map<String,String> params = new HashMap<String,String>();
		
		params.put( "minenia_id"	, mMineniaId );
		params.put( "theme_id"		, String.valueOf(mThemeId) );
		params.put( "token"			, token );
		
		params.put( F_OWNER_MINENIA_ID	, mOwnerMineniaId );
		params.put( F_CHIP_ID			, String.valueOf(mChipId) );
		params.put( F_TITLE				, mTitle );
		params.put( F_NAME				, mName );
		
		JsonBasicRequest request = new JsonBasicRequest(
				 Request.Method.POST
				,mUrl
				,params
				,volleyOkListener
				,volleyErrorListener
				);
		
		// The tag lets the caller cancel this request through the RequestQueue by tag.
		request.setTag(tag);
		requestQueue.add(request);
		
		Log.d( "ApiLMDelete", "exec tag:"+tag );
	}
	
	protected void ResultOK( String token ){
	}
	protected void ResultError( String token, int errCd, String errMsg ){
	}
	
	
	private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Log.d( "ApiLMDelete", "responce:"+response.toString() );
			
			String result = JSONUtils326.getString(response, "result");
			String token = JSONUtils326.getString(response, "token" );
			// Any result other than "ok" is treated as an error with its code read from "err"; the
			// server token goes to either hook.
			if( result.equals("ok")){
				
				ResultOK(token);
				
			}else{
				int errorCd = JSONUtils326.getInt(response, "err");
				String errorMsg = ApiErrMsg.getErrMsg(mContext, errorCd);
				
				ResultError(token,errorCd,errorMsg);
				
			}
		}
	};
	
	private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// A transport failure has no server reply, so ResultError gets null for the token.
			int errorCd = VolleyErrMsg.getErrCd(error);
			String errorMsg = VolleyErrMsg.getErrMsg(mContext, error);
			
			ResultError(null,errorCd,errorMsg);
			
		}
	};
}
