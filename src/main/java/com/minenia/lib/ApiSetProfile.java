/*
 * Changes a user's profile through the app_profile_change.php script, sending nickname, comment
 * and optionally a photo, and reports the outcome through overridable hooks. setParam stores the
 * values. exec builds the form fields and picks a multipart POST when a photo file exists, or a
 * plain POST otherwise, and both requests share the same listeners. A success reply yields the new
 * token and the extra-large thumbnail value for ResultOK; a failure reply or network error goes to
 * ResultError.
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
import com.evrofen.lib.net.JsonMultipartRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiSetProfile {
	private static final String F_PROF_COMMENT = "profile_comment";
	private static final String F_NICK_NAME    = "nickname";
	private static final String F_PROF_PHOTO    = "profile_photo";
	private static final String F_THUMBNAIL		= "thumbnail";
	private static final String F_PFXL    		= "pfxlarge";
	
	private static final String CGI = "app_profile_change.php";
	
	/**
	 * Token from the last reply; volleyOkListener sets it and passes it to both hooks.
	 */
	private String mToken;
	private String mAccountId;
	private int mThemeId;
	private String mNickName;
	private String mComment;
	private File mPhotoFile;
	
	
	private Context mContext;
	private final String mUrl;
	
	public ApiSetProfile( Context context, int devFlag ){
		mContext = context;
		
		// A positive devFlag picks the plain-http base address, otherwise the https one.
		mUrl	=	(( devFlag > 0 ? "http://apps.dev-server.example/web/php/" : "https://apps.server.example/web/php/" )
				+ CGI);
	}
	
	public ApiSetProfile setParam( int themeId,  String mineniaId, String nickName, String comment, File photoFile ){
		this.mAccountId	= mineniaId;
		this.mThemeId	= themeId;
		this.mNickName	= nickName;
		this.mComment	= comment;
		this.mPhotoFile	= photoFile;
		
		
		return this;
	}
	
	public void exec( RequestQueue requestQueue, String token, String tag ){
		Map<String,String> params = new HashMap<String,String>();
		Map<String, File> files = new HashMap<String, File>();
		
		params.put(	"minenia_id", mAccountId );
		params.put(	"theme_id", String.valueOf(mThemeId) );
		params.put( "token", token );
		
		// A null nickname or comment leaves that field out of the request, so the server receives
		// only the values the caller supplied.
		if(mNickName != null){
			params.put(	F_NICK_NAME, mNickName );
		}
		
		if(mComment != null){
			params.put(	F_PROF_COMMENT, mComment );
		}
		
		// The photo is uploaded only if the File is non-null and exists on disk; otherwise the
		// same fields go in a plain POST with no file part, so a missing file drops the photo
		// without any error.
		if(mPhotoFile != null && mPhotoFile.exists()){
			files.put( F_PROF_PHOTO, mPhotoFile );
			
			JsonMultipartRequest request = new JsonMultipartRequest(
					 Request.Method.POST
					,mUrl
					,params
					,files
					,volleyOkListener
					,volleyErrorListener
					);
			
			request.setTag(tag);
			requestQueue.add(request);
			
		}else{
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
		
		
	}
	
	protected void ResultOK( String token, String pfXLThumbnail ){
	}
	protected void ResultError( String token, int errCd, String errMsg ){
	}
	
	private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Log.d( "API SET PROFILE RESPONSE", response);
			
			String result = JSONUtils326.getString(response, "result");
			// The token is kept in mToken before the result is checked, so the success and error
			// paths both pass it on.
			mToken = JSONUtils326.getString(response,	"token");
			if(result.equals("ok")){
				// On success the reply's thumbnail object is read, and its pfxlarge entry is
				// passed to ResultOK.
				JSONObject thumb = JSONUtils326.getJSONObject(response, F_THUMBNAIL);
				String pfxl = JSONUtils326.getString(thumb, F_PFXL);
				
				ResultOK(mToken,pfxl);
				
			}else{
				int errCd;
				String errMsg;
				
				// "error" means the server sent a code in "err": it is mapped to a message, then
				// the response and that message go to the other ApiErrMsg.getErrMsg overload,
				// whose return is reported. Any other result value is reported as ERR_JSON_RESULT.
				if(result.equals("error")){
					errCd = JSONUtils326.getInt(response, "err");
					errMsg = ApiErrMsg.getErrMsg(mContext, errCd);
					errMsg = ApiErrMsg.getErrMsg(mContext, response, errMsg);
				}else{
					errCd = ApiErrMsg.ERR_JSON_RESULT;
					errMsg = ApiErrMsg.getErrMsg(mContext, errCd);
				}

				
				ResultError(mToken,errCd,errMsg);
			}
		}
	};
	
	private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			int errorCd = VolleyErrMsg.getErrCd(error);
			String errorMsg = VolleyErrMsg.getErrMsg(mContext, error);
			// A network failure has no reply, so the token is null.
			ResultError(null,errorCd,errorMsg);
			
		}
	};
}
