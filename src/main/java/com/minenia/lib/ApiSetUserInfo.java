/*
 * Sends account changes held in a UserData to the app_account_set.php script and reports the
 * result through overridable hooks. setParam takes the theme and the UserData. exec turns each
 * non-null or non-zero field of it into a POST field, and the shared listeners parse the reply. A
 * success reply's change_date is parsed to a long and handed to ResultOK with the new token;
 * failures go to ResultError.
 */
package com.minenia.lib;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiSetUserInfo {
	/**
	 * Values for UserData.sex; exec sends sex as given and does not check it against these.
	 */
	public static final String SEX_MALE	= "male";
	public static final String SEX_FEMALE	= "female";
	
	private static final String F_PHONE_NO	= "new_telephone_number";
	private static final String F_EMAIL		= "new_email";
	private static final String F_NEW_PSW	= "new_password";
	private static final String F_NOW_PSW	= "now_password";
	private static final String F_FAMILY_NAME	= "roma_sei";
	private static final String F_GIVEN_NAME	= "roma_mei";
	private static final String F_KANA_FAMILY_NAME	= "kana_sei";
	private static final String F_KANA_GIVEN_NAME	= "kana_mei";
	private static final String F_DOM_FAMILY_NAME	= "japan_sei";
	private static final String F_DOM_GIVEN_NAME	= "japan_mei";
	private static final String F_MIDDLE_NAME	= "middle_name";
	private static final String F_OLD_NAME		= "old_name";
	private static final String F_SEX			= "sex";
	private static final String F_BIRTH_FLAG	= "born_share";
	private static final String F_BIRTH			= "born";
	private static final String F_AUTH_FLAG		= "auth_flag";
	private static final String F_THUMBNAIL		= "thumbnail";
	private static final String F_PFXL			= "pfxlarge";
	private static final String F_PFL			= "pflarge";
	private static final String F_PFM			= "pfmiddle";
	private static final String F_PFS			= "pfsmall";
	private static final String F_UPDATE		= "change_date";
	
	private static final String CGI = "app_account_set.php";
	
	private String mToken;
	private String mAccountId;
	private UserData mUserData;
	private int mThemeId;
	
	
	private Context mContext;
	private final String mUrl;
	
	public ApiSetUserInfo( Context context, int devFlag ){
		mContext = context;
		
		// A default UserData lets exec read fields even before setParam replaces it; the account
		// id stays null until setParam runs.
		mUserData = new UserData( context );
		
		mUrl	=	(( devFlag > 0 ? "http://apps.dev-server.example/web/php/" : "https://apps.server.example/web/php/" )
				+ CGI);
	}
	
	/**
	 * The account id sent as minenia_id is taken from userData.mineniaId.
	 */
	public ApiSetUserInfo setParam( int themeId, UserData userData ){
		this.mAccountId	= userData.mineniaId;
		this.mThemeId	= themeId;
		this.mUserData = userData;

		return this;
	}
	
	public void exec( RequestQueue requestQueue, String token, String tag ){
		Map<String,String> params = new HashMap<String,String>();
		
		params.put( "minenia_id"		, mAccountId );
		params.put( "theme_id"			, String.valueOf(mThemeId) );
		params.put( "token"				, token );
		
		// Phone has priority. If phoneNo is set, email is not sent even when present, and
		// auth_flag comes from the phone's flag. With neither set, no contact field and no
		// auth_flag are sent.
		if(mUserData.phoneNo != null){
			params.put( F_PHONE_NO, 	mUserData.phoneNo );
			params.put( F_AUTH_FLAG, 	String.valueOf(mUserData.getPhoneAuthFlag()) );
		}else if(mUserData.email != null){
			params.put( F_EMAIL, 		mUserData.email );
			params.put( F_AUTH_FLAG, 	String.valueOf(mUserData.getEmailAuthFlag()) );
		}
	
		// The current password is sent only together with a new one; a null newPassword skips both
		// fields.
		if(mUserData.newPassword != null){
			params.put( F_NEW_PSW, 		mUserData.newPassword );
			params.put( F_NOW_PSW, 		mUserData.nowPassword );
		}
		
		// Each name field is optional, and one left null is not sent.
		if(mUserData.familyName != null)
			params.put(F_FAMILY_NAME,  	mUserData.familyName);
		
		if(mUserData.givenName != null)
			params.put(F_GIVEN_NAME, 	mUserData.givenName);
		
		if(mUserData.familyKana != null)
			params.put( F_KANA_FAMILY_NAME,	mUserData.familyKana);
		
		if(mUserData.givenKana != null)
			params.put( F_KANA_GIVEN_NAME, 	mUserData.givenKana);
		
		if(mUserData.familyDomName != null)
			params.put( F_DOM_FAMILY_NAME, mUserData.familyDomName);
		
		if(mUserData.givenDomName != null)
			params.put( F_DOM_GIVEN_NAME, mUserData.givenDomName);
		
		if(mUserData.middleName != null)
			params.put( F_MIDDLE_NAME, mUserData.middleName);
		
		if(mUserData.oldName != null)
			params.put( F_OLD_NAME, mUserData.oldName);
		
		if(mUserData.sex != null){
			params.put( F_SEX, mUserData.sex );
		}
		// A birthFlag of 0 and a birthday of 0L mean unset and are not sent; a set birthday goes
		// out as the date-only string from FormatUtils326.stringOnlyDate.
		if(mUserData.birthFlag != 0){
			params.put( F_BIRTH_FLAG, 	String.valueOf(mUserData.birthFlag) );
		}
		if(mUserData.birthday != 0L){
			params.put( F_BIRTH, 		FormatUtils326.stringOnlyDate(mUserData.birthday)  );
		}
		
		// The thumbnail field is JSON object text built by hand from the non-null sizes, in the
		// order pfxlarge, pflarge, pfmiddle, pfsmall, with a comma only before entries after the
		// first. For example, thumbXL "a" and thumbM "c" give {"pfxlarge":"a","pfmiddle":"c"}.
		if(mUserData.thumbXL != null || mUserData.thumbL != null || mUserData.thumbM != null || mUserData.thumbS != null){
			String thumb = "";
			if(mUserData.thumbXL != null){
				thumb = "\""+F_PFXL+"\":\""+ mUserData.thumbXL+"\"";
			}
			if(mUserData.thumbL != null){
				if(thumb.length() > 0)
					thumb += ",";
				
				thumb += "\""+F_PFL+"\":\""+ mUserData.thumbL+"\"";
			}
			if(mUserData.thumbM != null){
				if(thumb.length() > 0)
					thumb += ",";
				
				thumb += "\""+F_PFM+"\":\""+ mUserData.thumbM+"\"";
			}
			if(mUserData.thumbS != null){
				if(thumb.length() > 0)
					thumb += ",";
				
				thumb += "\""+F_PFS+"\":\""+ mUserData.thumbS+"\"";
			}
			
			if(TextUtils.isEmpty(thumb) == false){
				thumb = "{"+thumb+"}";
				
				params.put(	F_THUMBNAIL, 		thumb );
			}
		}
		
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
	
	protected void ResultOK( String token, long updatetime ){
	}
	protected void ResultError( String token, int errCd, String errMsg ){
	}
	
	private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Log.d( "API SET UI RESPONSE", response);
			
			String result = JSONUtils326.getString(response, "result");
			// The token is stored before the result check, so both hooks receive it.
			mToken = JSONUtils326.getString(response,	"token");
			if(result.equals("ok")){
				
				String sUpdate = JSONUtils326.getString(response, F_UPDATE );
				// change_date is converted by FormatUtils326.longDateUTC into the long passed to
				// ResultOK.
				long   update = FormatUtils326.longDateUTC(sUpdate);
				
				ResultOK(mToken,update);
				
			}else{
				int errCd;
				String errMsg;
				
				// An "error" result uses the server's "err" code, then the second getErrMsg
				// overload with the response; any other result is reported as ERR_JSON_RESULT.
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
			// A network failure has no reply token, so null is passed.
			ResultError(null,errorCd,errorMsg);
			
		}
	};
}
