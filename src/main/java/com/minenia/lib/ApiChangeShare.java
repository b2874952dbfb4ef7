/*
 * Changes the sharing setting of one chip in a book on the Minenia server. The constructor picks
 * the endpoint from the develop flag, and setParam stores the ids and the share type. exec builds
 * the POST form, logs it without the token and queues it on Volley. Optional fields are left out
 * of the form when unset. Every reply or transport failure ends in ResultOK or ResultError, which
 * subclasses override to get the outcome.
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

public class ApiChangeShare {

    private static final String CALL_CGI            = "app_chip_change_share.php";
    private static final String F_LOOK_MINENIA_ID   = "look_minenia_id";
    private static final String F_BOOK_ID           = "book_id";
    private static final String F_CHIP_ID           = "chip_id";
    private static final String F_SHARE_TYPE        = "share_type";

    private String mUrl;
    private Context mContext;

    private String mTargetMineniaId;
    private String mMineniaId;
    private int mThemeId;
    private int mBookId;
    private long mChipId;
    /**
     * Zero means no share type, and exec then omits share_type. ApiConfig defines SHARE_OPENED,
     * SHARE_LIMITED and SHARE_CLOSED as 1, 2 and 3 for this call.
     */
    private int mShareType = 0;
    
    public ApiChangeShare(Context context, int develop) {
        mContext = context;
        mUrl = (((develop > 0) ? ApiConfig.MINENIA_DEV_SERVER : ApiConfig.MINENIA_SERVER) + CALL_CGI);
    }

    /**
     * The parameter order differs from ApiAddComment: the caller's own id comes first and the
     * target id third. A null target id drops look_minenia_id from the form.
     */
    public ApiChangeShare setParam(String mineniaId, int themeId, String targetMineniaId, int bookId, long chipId, int shareType) {
        mMineniaId = mineniaId;
        mThemeId = themeId;
        mTargetMineniaId = targetMineniaId;
        mBookId = bookId;
        mChipId  = chipId;
        mShareType = shareType;
        return this;
    }

    public void exec(RequestQueue queue, String token, String volleyTag) {
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put(ApiConfig.F_MINENIA_ID, mMineniaId);
        postParams.put(ApiConfig.F_THEME_ID, String.valueOf(mThemeId));
        postParams.put(ApiConfig.F_TOKEN, token);
        postParams.put(F_BOOK_ID, String.valueOf(mBookId));
        postParams.put(F_CHIP_ID, String.valueOf(mChipId));
        // Without a target id the look_minenia_id field is omitted rather than sent empty.
        if (mTargetMineniaId != null) {
            postParams.put(F_LOOK_MINENIA_ID, mTargetMineniaId);
        }
        // Only positive values are sent, so 0 or a negative type puts no share_type field in the
        // form at all.
        if (mShareType > 0) {
            postParams.put(F_SHARE_TYPE, String.valueOf(mShareType));
        }
        // keep the session token out of the log
        Map<String, String> logParams = new HashMap<String, String>(postParams);
        // The token is removed from a copy, so postParams still carries it for the request itself.
        logParams.remove(ApiConfig.F_TOKEN);
        Log.d("Api Change Share", "param:" + logParams.toString());

        JsonBasicRequest req = new JsonBasicRequest(
                Request.Method.POST,
                mUrl,
                postParams,
                volleyOkListener,
                volleyErrorListener);
        req.setTag(volleyTag);
        queue.add(req);
    }

    private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d("Api Change Share", "responce:" + response.toString());

            String result = JSONUtils326.getString(response, ApiConfig.F_RESULT);
            String token = JSONUtils326.getString(response, ApiConfig.F_TOKEN);
            if (result.equals(ApiConfig.RESULT_OK) == true) {
                ResultOK(token);
            } else {
                // Any non-ok result, including an unexpected value, reads the err field. A code of
                // 0 is treated as absent and replaced by ERR_JSON_RESULT, so this branch never
                // passes 0 on to ResultError.
                int errCd = JSONUtils326.getInt(response, ApiConfig.F_ERROR_CD);
                if (errCd == 0) {
                    // no error code supplied
                    errCd = ApiErrMsg.ERR_JSON_RESULT;
                }
                String errMsg = ApiErrMsg.getErrMsg(mContext, errCd);
                ResultError(token, errCd, errMsg);
            }
        }
    };

    private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            int errCd = VolleyErrMsg.getErrCd(error);
            String errMsg = VolleyErrMsg.getErrMsg(mContext, error);
            // Transport failures pass a null token because no reply body was parsed.
            ResultError(null, errCd, errMsg);
        }
    };

    /**
     * These are no-op hooks; override them in a subclass to receive the outcome.
     */
    protected void ResultOK(String token) {}
    protected void ResultError(String token, int errCd, String errMsg) {}
}
