/*
 * Posts an account and theme to the profile endpoint and unpacks the reply into a ProfileData,
 * which the caller receives through overridable callbacks. setParam stores the account and theme,
 * and exec posts them with the token. The success listener then fills in the nickname, the profile
 * comment and four thumbnail URLs. The constructor creates one ProfileData and every exec reuses
 * it, so an object already passed to ResultOK has Clear() called on it again by the next exec on
 * the same instance.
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

/**
 * Fetches profile data for mAccountId from app_profile_get.php. The same id is sent as both
 * minenia_id and look_minenia_id, so the requester and the profile owner are always the same
 * account.
 */
public class ApiGetProfile {
    private static final String CGI = "app_profile_get.php";

    private static final String F_NICK_NAME = "nickname";
    private static final String F_THUMBNAIL = "thumbnail";
    private static final String F_PR_COMMENT = "profile_comment";

    private static final String F_PFXL = "pfxlarge";
    private static final String F_PFL = "pflarge";
    private static final String F_PFM = "pfmiddle";
    private static final String F_PFS = "pfsmall";

    private static final String F_TARGET_MINENIA_ID = "look_minenia_id";

    private Context mContext;
    private final String mUrl;

    private String mAccountId;
    private int mThemeId;
    /**
     * Token from the latest server reply; it is also passed to both callbacks. A transport failure
     * leaves this field unchanged and passes null instead.
     */
    private String mToken;
    private ProfileData mProfileData;

    public ApiGetProfile(Context context, int isDebug) {
        mContext = context;
        mProfileData = new ProfileData();

        StringBuffer bff = new StringBuffer();
        // Same host choice as the other request classes: isDebug above zero means development over
        // HTTP, otherwise production over HTTPS.
        bff.append(isDebug > 0?"http://apps.devservice.example/web/php/":"https://apps.service.example/web/php/");
        bff.append(CGI);
        mUrl = bff.toString();
    }

    public ApiGetProfile setParam(String accountId, int themeId) {
        mAccountId = accountId;
        mThemeId = themeId;
        return this;
    }

    public void exec(RequestQueue requestQueue, String token, String tag) {
        // Clearing first keeps fields from an earlier response out of this one. mineniaId comes
        // from the request because the response is never read for it.
        mProfileData.Clear();
        mProfileData.mineniaId = mAccountId;

        Map<String, String> param = new HashMap<String, String>();
        param.put("minenia_id", mAccountId);
        param.put("theme_id", String.valueOf(mThemeId));
        param.put("token", token);
        param.put(F_TARGET_MINENIA_ID, mAccountId);

        JsonBasicRequest request = new JsonBasicRequest(Request.Method.POST, mUrl, param, volleyOkListener, volleyErrorListener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d("API GET Profile RESPONSE:", response);

            int errCd;
            String errMsg;
            JSONObject thumb;
            
            String result = JSONUtils326.getString(response, "result");
            mToken = JSONUtils326.getString(response, "token");

            // There are three outcomes. "ok" fills the profile, "error" reads the server's err
            // code, and any other value becomes ApiErrMsg.ERR_JSON_RESULT, so ResultError always
            // gets a code and a message.
            if (result.equals("ok")) {
                mProfileData.nickName = JSONUtils326.getString(response, F_NICK_NAME);
                mProfileData.comment = JSONUtils326.getString(response, F_PR_COMMENT);

                // The four image sizes are in a nested thumbnail object, not at the top level of
                // the reply.
                thumb = JSONUtils326.getJSONObject(response, F_THUMBNAIL);
                mProfileData.thumbXL = JSONUtils326.getString(thumb, F_PFXL);

                mProfileData.thumbL = JSONUtils326.getString(thumb, F_PFL);
                mProfileData.thumbM = JSONUtils326.getString(thumb, F_PFM);
                mProfileData.thumbS = JSONUtils326.getString(thumb, F_PFS);

                ResultOK(mToken, mProfileData);
            } else {
            	if (result.equals("error")) {
            		errCd = JSONUtils326.getInt(response, "err");
            	} else {
            		// unknown result value
            		errCd = ApiErrMsg.ERR_JSON_RESULT;
            	}
                errMsg = ApiErrMsg.getErrMsg(mContext, errCd);
                Log.d("API GET Profile ERROR RESULT:"+errCd, errMsg);
                ResultError(mToken, errCd, errMsg);
            }
        }
    };

    private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            int errCd = VolleyErrMsg.getErrCd(error);
            String errMsg = VolleyErrMsg.getErrMsg(mContext, error);
            Log.d("API GET Profile ERROR VOLLEY:", error);
            // No token comes with a transport failure, so null is passed and mToken keeps the
            // value from the last reply.
            ResultError(null, errCd, errMsg);
        }
    };

    /**
     * Empty hooks. A subclass overrides them to receive the filled ProfileData, or the error code
     * and message.
     */
    protected void ResultOK(String token, ProfileData profileData) {};

    protected void ResultError(String token, int errCd, String errMsg) {};
}
