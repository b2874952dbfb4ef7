/*
 * Fetches one account's details from the account endpoint and maps them onto a reused UserData.
 * setParam stores the account and theme. exec builds the POST and queues it, while makeRequest
 * builds the same request and returns it for the caller to queue. Both methods clear the shared
 * UserData first. The success listener fills in name variants, contact details, sex, birth data,
 * timestamps and thumbnail URLs before calling ResultOK. A non-ok result and a transport failure
 * both end in ResultError with a code and a message.
 */
package com.minenia.lib;

import android.content.Context;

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

public class ApiGetUserInfo {
    private static final String CGI = "app_account_get.php";

    /**
     * Response keys. Unlike ApiGetProfile, this request sends no look_minenia_id, only the
     * requesting account's id.
     */
    private static final String F_EMAIL = "email";
    private static final String F_FAMILY_NAME = "roma_sei";
    private static final String F_GIVEN_NAME = "roma_mei";
    private static final String F_KANA_FAMILY_NAME = "kana_sei";
    private static final String F_KANA_GIVEN_NAME = "kana_mei";
    private static final String F_DOM_FAMILY_NAME = "japan_sei";
    private static final String F_DOM_GIVEN_NAME = "japan_mei";
    private static final String F_PHONE_NO = "telephone_number";
    private static final String F_OLD_NAME = "old_name";
    private static final String F_MIDDLE_NAME = "middle_name";
    private static final String F_SEX = "sex";
    private static final String F_BIRTH = "born";
    private static final String F_BIRTH_FLAG = "born_share";
    private static final String F_CREATE_DATE = "regist_date";
    private static final String F_UPDATE = "change_date";
    private static final String F_LOGIN_DATE = "login_date";

    private static final String F_THUMBNAIL = "thumbnail";
    private static final String F_PFXL = "pfxlarge";
    private static final String F_PFL = "pflarge";
    private static final String F_PFM = "pfmiddle";
    private static final String F_PFS = "pfsmall";

    private Context mContext;
    private final String mUrl;

    private String mAccountId;
    private int mThemeId;
    /**
     * Token from the latest server reply. A transport failure leaves it unchanged and passes null
     * to ResultError.
     */
    private String mToken;
    private UserData mUserData;

    public ApiGetUserInfo(Context context, int isDebug) {
        mContext = context;
        // UserData takes the context, unlike ProfileData. It is created once here and filled again
        // by every request from this instance.
        mUserData = new UserData(context);

        StringBuffer bff = new StringBuffer();
        bff.append(isDebug > 0 ? "http://apps.devservice.example/web/php/" :"https://apps.service.example/web/php/");
        bff.append(CGI);
        mUrl = bff.toString();
    }

    public ApiGetUserInfo setParam(String accountId, int themeId) {
        mAccountId = accountId;
        mThemeId = themeId;
        return this;
    }

    public void exec(RequestQueue requestQueue, String token, String tag) {
        mUserData.Clear();
        Map<String, String> param = new HashMap<String, String>();

        // Only three parameters are sent: account, theme and token. makeRequest builds the same
        // map.
        param.put("minenia_id", mAccountId);
        param.put("theme_id", String.valueOf(mThemeId));
        param.put("token", token);

        JsonBasicRequest request = new JsonBasicRequest(Request.Method.POST, mUrl, param, volleyOkListener, volleyErrorListener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d("API GET UserInfo RESPONSE:", response);

            int errCd;
            String errMsg;
            JSONObject thumb;

            String result = JSONUtils326.getString(response, "result");
            mToken = JSONUtils326.getString(response, "token");

            // "ok" fills every field. "error" reads err. Any other result value falls back to
            // ApiErrMsg.ERR_JSON_RESULT, so an unexpected reply still reaches ResultError with a
            // usable code.
            if (result.equals("ok")) {
                // Unlike ApiGetProfile, mineniaId is taken from the response, not from the request
                // parameters.
                mUserData.mineniaId = JSONUtils326.getString(response, "minenia_id");

                mUserData.phoneNo = JSONUtils326.getString(response, F_PHONE_NO);
                mUserData.email = JSONUtils326.getString(response, F_EMAIL);
                mUserData.familyName = JSONUtils326.getString(response, F_FAMILY_NAME);
                mUserData.givenName = JSONUtils326.getString(response, F_GIVEN_NAME);
                mUserData.familyKana = JSONUtils326.getString(response, F_KANA_FAMILY_NAME);
                mUserData.givenKana = JSONUtils326.getString(response, F_KANA_GIVEN_NAME);
                mUserData.familyDomName = JSONUtils326.getString(response, F_DOM_FAMILY_NAME);
                mUserData.givenDomName = JSONUtils326.getString(response, F_DOM_GIVEN_NAME);
                mUserData.middleName = JSONUtils326.getString(response, F_MIDDLE_NAME);
                mUserData.oldName = JSONUtils326.getString(response, F_OLD_NAME);
                mUserData.sex = JSONUtils326.getString(response, F_SEX);
                // Date strings go through FormatUtils326.longDateUTC before they are stored.
                // born_share is read as an int, and the other fields are stored as the strings
                // received.
                mUserData.birthday = FormatUtils326.longDateUTC(JSONUtils326.getString(response, F_BIRTH));
                mUserData.birthFlag = JSONUtils326.getInt(response, F_BIRTH_FLAG);

                mUserData.createDate = FormatUtils326.longDateUTC(JSONUtils326.getString(response, F_CREATE_DATE));
                mUserData.update = FormatUtils326.longDateUTC(JSONUtils326.getString(response, F_UPDATE));
                mUserData.lastLogin = FormatUtils326.longDateUTC(JSONUtils326.getString(response, F_LOGIN_DATE));

                // The thumbnail URLs come from the nested thumbnail object, one per size.
                thumb = JSONUtils326.getJSONObject(response, F_THUMBNAIL);
                mUserData.thumbXL = JSONUtils326.getString(thumb, F_PFXL);
                mUserData.thumbL = JSONUtils326.getString(thumb, F_PFL);
                mUserData.thumbM = JSONUtils326.getString(thumb, F_PFM);
                mUserData.thumbS = JSONUtils326.getString(thumb, F_PFS);

                ResultOK(mToken, mUserData);
            } else {
            	if (result.equals("error")) {
            		errCd = JSONUtils326.getInt(response, "err");
            	} else {
            		// unknown result value
            		errCd = ApiErrMsg.ERR_JSON_RESULT;
            	}
                errMsg = ApiErrMsg.getErrMsg(mContext, errCd);
                Log.d("API GET UserInfo ERROR RESULT:"+errCd, errMsg);
                ResultError(mToken, errCd, errMsg);
            }
        }
    };

    private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            int errCd = VolleyErrMsg.getErrCd(error);
            String errMsg = VolleyErrMsg.getErrMsg(mContext, error);
            Log.d("API GET UserInfo ERROR VOLLEY:", error);
            // A transport failure has no token, so null is passed. The code and message come from
            // VolleyErrMsg.
            ResultError(null, errCd, errMsg);
        }
    };

    /**
     * Empty hooks. A subclass overrides them to receive the filled UserData, or the error code and
     * message.
     */
    protected void ResultOK(String token, UserData userData) {};

    protected void ResultError(String token, int errCd, String errMsg) {};

    /**
     * Builds the same request as exec but does not queue it, so the caller decides where and when
     * it runs. The same listeners handle the reply. UserData is cleared when the request is built,
     * not when it is queued.
     */
    public JsonBasicRequest makeRequest(String token, String tag) {
    	mUserData.Clear();
        Map<String, String> param = new HashMap<String, String>();

        param.put("minenia_id", mAccountId);
        param.put("theme_id", String.valueOf(mThemeId));
        param.put("token", token);

        JsonBasicRequest request = new JsonBasicRequest(Request.Method.POST, mUrl, param, volleyOkListener, volleyErrorListener);
        request.setTag(tag);
        return request;
    }
}
