/*
 * Registers or removes a suteki on a chip in a book through one of two server scripts and reports
 * the new counts. setParam stores the acting user, the owner, the theme, the book and the chip.
 * setSuteki then picks the script by appending its name to the base address and sets the suteki
 * id, and exec posts the fields. setSuteki must run exactly once before exec: each call appends
 * another script name to mUrl, and without it the request goes to the bare base address.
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

public class ApiSuteki {
	// call
	private static final String F_CHIP_ID		= "chip_id";
	private static final String F_SUTEKI_ID = "suteki_id";
	private static final String F_BOOK_ID			= "book_id";
	private static final String F_SUTEKI_CNT = "num";
	private static final String F_MALE_SUTEKI_CNT = "male_num";
	private static final String F_FEMALE_SUTEKI_CNT = "female_num";
	
	private static final String CALL_CGI_ON = "app_suteki_regist.php";
	private static final String CALL_CGI_OFF = "app_suteki_delete.php";
	
	private Context mContext;
	/**
	 * Not final: it starts as the base address and becomes the full script address only in
	 * setSuteki.
	 */
	private String mUrl;

	private long mChipId;
	private String mUserMineniaId;
	private String mOwnerMineniaId;
	private long mSutekiId;
	private int mThemeId;
	private int mBookId;
	
	public ApiSuteki( Context context, int devFlag ){
		this.mContext = context;
		
		mUrl = (devFlag > 0 ? "http://apps.dev-server.example/web/php/":"https://apps.server.example/web/php/");
	}

	public ApiSuteki setParam(
			 String userMineniaId // request
			,int themeID
			,String ownerMineniaId
			,int bookId
			,long chipId
			){
		
		this.mUserMineniaId = userMineniaId;
		this.mOwnerMineniaId = ownerMineniaId;
		this.mThemeId		= themeID;
		this.mBookId		= bookId;
		this.mChipId		= chipId;
		
		return this;
	}

	/**
	 * With onFlag true the call registers, and the id is zeroed so exec sends none. With false it
	 * deletes, and the given id is stored and sent as suteki_id.
	 */
	public ApiSuteki setSuteki( boolean onFlag, long sutekiId ){
		if( onFlag ){
			this.mSutekiId = 0L;
			mUrl = mUrl + CALL_CGI_ON;
		}else{
			this.mSutekiId = sutekiId ;
			mUrl = mUrl + CALL_CGI_OFF;
		}
		
		return this;
	}
	
	public void exec( RequestQueue requestQueue, String token, String tag ){
		Map<String,String> params = new HashMap<String,String>();
		
		params.put( "minenia_id"				, mUserMineniaId );
		params.put( "theme_id"					, String.valueOf(mThemeId) );
		params.put( F_BOOK_ID					, String.valueOf(mBookId) );
		params.put( "token"						, token );
		params.put( "look_minenia_id"			, mOwnerMineniaId );
		params.put( F_CHIP_ID					, String.valueOf(mChipId) );
		// Only a positive id is sent; the 0 from a register call, or a zero or negative id passed
		// for delete, leaves suteki_id out.
		if( mSutekiId > 0 ){
			params.put( F_SUTEKI_ID				, String.valueOf(mSutekiId) );
		}
		
		Log.d( "ApiSuteki Request Params", params );
		
		JsonBasicRequest request = new JsonBasicRequest(
				 Request.Method.POST
				,mUrl
				,params
				,volleyOkListener
				,volleyErrorListener
				);
		
		request.setTag(tag);
		requestQueue.add(request);
	}
	
	protected void ResultOK( String token, long sutekiId, int sutekiSum, int sutekiMale, int sutekiFemale ){
	}
	protected void ResultError( String token, int errCd, String errMsg ){
	}
	
	private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Log.d( "ApiSuteki Response", response );
			
			String result = JSONUtils326.getString(response, "result");
			String token = JSONUtils326.getString(response, "token" );
			if( result.equals("ok")){
				// A success reply carries the suteki id and the total, male and female counts,
				// which are passed to ResultOK in that order.
				long newSutekiId = JSONUtils326.getLong(response, F_SUTEKI_ID );
				int  sutekiCnt = JSONUtils326.getInt(response, F_SUTEKI_CNT);
				int  sutekiMaleCnt = JSONUtils326.getInt(response, F_MALE_SUTEKI_CNT);
				int  sutekiFemaleCnt = JSONUtils326.getInt(response, F_FEMALE_SUTEKI_CNT);
				
				ResultOK(token,newSutekiId,sutekiCnt,sutekiMaleCnt,sutekiFemaleCnt);
				
			}else{
				int errorCd;
				// The message comes from the error code alone. A result other than "ok" or "error"
				// maps to ERR_JSON_RESULT.
				if( result.equals("error")){				
					errorCd = JSONUtils326.getInt(response, "err");
				}else{
					errorCd = ApiErrMsg.ERR_JSON_RESULT;
				}
				
				String errorMsg = ApiErrMsg.getErrMsg(mContext, errorCd);
				
				ResultError(token,errorCd,errorMsg);
				
			}
		}
	};
	
	private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			int errorCd = VolleyErrMsg.getErrCd(error);
			String errorMsg = VolleyErrMsg.getErrMsg(mContext, error);
			ResultError(null,errorCd,errorMsg);
			
		}
	};
}
