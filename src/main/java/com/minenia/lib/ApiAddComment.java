/*
 * Posts a new comment on a chip in a book to the Minenia server and reports the outcome through
 * two overridable hooks. The constructor fixes the endpoint from the develop flag. setParam stores
 * the request fields, and exec copies them with the caller's token into a POST form and queues it
 * on Volley. The success listener splits server replies into ok and error by the result field, and
 * the error listener maps transport failures. Each reply path ends in one call to ResultOK or
 * ResultError.
 */
package com.minenia.lib;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiAddComment {

    private static final String CALL_CGI    = "app_comment_regist.php";
    private static final String F_BOOK_ID   = "book_id";
    private static final String F_CHIP_ID   = "chip_id";
    private static final String F_COMMENT   = "comment";

    private final String mUrl;
    private Context mContext;
    
    private String mBookOwnerId;
    private String mAccountId;
    private int mThemeId;
    private long mBookId;
    private long mChipId;
    private String mComment;
    
    public ApiAddComment(Context context, int develop) {
        mContext = context;
        // Any develop value above zero selects the development server, and zero or a negative
        // value selects production; for example, develop 1 gives the dev base plus
        // app_comment_regist.php.
        mUrl = (((develop > 0) ? ApiConfig.MINENIA_DEV_SERVER : ApiConfig.MINENIA_SERVER) + CALL_CGI);
    }

    /**
     * The owner id is sent as look_minenia_id and the caller's own id as minenia_id. Returns this
     * so exec can be chained.
     */
    public ApiAddComment setParam(String ownerMineniaId, int themeId, String mineniaId, long bookId, long chipId, String comment) {
        mBookOwnerId = ownerMineniaId;
        mAccountId = mineniaId;
        mThemeId = themeId;
        mBookId = bookId;
        mChipId = chipId;
        mComment = comment;
        return this;
    }

    /**
     * setParam must run first: string fields left unset go into the map as null, and the numbers
     * go in as "0". The token is passed on each call rather than stored.
     */
    public void exec(RequestQueue queue, String token, String volleyTag) {
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put(ApiConfig.F_TARGET_MINENIA_ID, mBookOwnerId);
        postParams.put(ApiConfig.F_MINENIA_ID, mAccountId);
        postParams.put(ApiConfig.F_THEME_ID, String.valueOf(mThemeId));
        postParams.put(ApiConfig.F_TOKEN, token);
        postParams.put(F_BOOK_ID, String.valueOf(mBookId));
        postParams.put(F_CHIP_ID, String.valueOf(mChipId));
        postParams.put(F_COMMENT, mComment);

        JsonBasicRequest req = new JsonBasicRequest(
                Request.Method.POST,
                mUrl,
                postParams,
                volleyOkListener,
                volleyErrorListener);
        // The tag lets the caller cancel this request, together with others that share the tag,
        // through RequestQueue.cancelAll.
        req.setTag(volleyTag);
        queue.add(req);
    }

    private Response.Listener<JSONObject> volleyOkListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            String result = JSONUtils326.getString(response, ApiConfig.F_RESULT);
            String token = JSONUtils326.getString(response, ApiConfig.F_TOKEN);
            // The token read from the reply is handed on in both branches, so the caller gets
            // whatever token the server returned, even on a server error.
            if (result.equals(ApiConfig.RESULT_OK) == true) {
                ResultOK(token);
            } else {
                int errCd;
                // Only an explicit error result carries a server error code; any other non-ok
                // value is treated as a malformed reply.
                if (result.equals(ApiConfig.RESULT_ERROR) == true) {
                    errCd = JSONUtils326.getInt(response, ApiConfig.F_ERROR_CD);
                } else {
                    // unexpected result value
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
            // Transport failures have no parsed reply, so the token argument is null on this path.
            ResultError(null, errCd, errMsg);
        }
    };

    /**
     * Both hooks are empty, so results reach the caller only by overriding them in a subclass.
     */
    protected void ResultOK(String token) {}
    protected void ResultError(String token, int errCd, String errMsg) {}
}
