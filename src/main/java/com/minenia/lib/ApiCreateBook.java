/*
 * Creates a book from a template on the Minenia server and reports the new book id. setParam
 * stores the owner, template, title, description and share type. exec sends them, with the
 * caller's token and a fixed lock setting, as a POST form queued on Volley. On an ok reply,
 * book_id is read and passed to ResultOK together with the stored template id. Server errors and
 * transport failures go to ResultError.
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

public class ApiCreateBook {

    private static final String CALL_CGI    = "app_book_make.php";
    private static final String F_BOOK_TMPL_ID = "book_template_id";
    private static final String F_TITLE     = "title";
    private static final String F_DETAIL    = "detail";
    private static final String F_SHARE_TYPE = "share_type";
    private static final String F_LOCK_INFO = "lock_info";
    private static final String F_BOOK_ID   = "book_id";

    private String mUrl;
    private Context mContext;

    private String mMineniaId;
    private int mThemeId;
    private String mBookTmplId;
    private String mTitle;
    private String mDetail;
    private int mShareType;
    /**
     * The lock setting is always this JSON text, with password and timer both 0. No setter changes
     * it, so every book this class creates is sent with the same value.
     */
    private String mLockInfo = "{\"password\":0,\"timer\":0}";

    public ApiCreateBook(Context context, int develop) {
        mContext = context;
        mUrl = (((develop > 0) ? ApiConfig.MINENIA_DEV_SERVER : ApiConfig.MINENIA_SERVER) + CALL_CGI);
    }

    /**
     * Unlike the other request classes, this method returns void, so it cannot be chained into
     * exec. In the parameter list, shareType comes before the title and the description.
     */
    public void setParam(String mineniaId, int themeId, String bookTmplId, int shareType, String bookTitle, String bookDescription) {
        mMineniaId = mineniaId;
        mThemeId = themeId;
        mBookTmplId = bookTmplId;
        mTitle = bookTitle;
        mDetail = bookDescription;
        mShareType = shareType;
    }

    public void exec(RequestQueue queue, String token, String volleyTag) {
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put(ApiConfig.F_MINENIA_ID, mMineniaId);
        postParams.put(ApiConfig.F_THEME_ID, String.valueOf(mThemeId));
        postParams.put(ApiConfig.F_TOKEN, token);

        postParams.put(F_BOOK_TMPL_ID, mBookTmplId);
        postParams.put(F_TITLE, mTitle);
        postParams.put(F_DETAIL, mDetail);
        postParams.put(F_SHARE_TYPE, String.valueOf(mShareType));
        // lock_info is posted as a JSON string inside the form, not as separate fields.
        postParams.put(F_LOCK_INFO, mLockInfo);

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

            String result = JSONUtils326.getString(response, ApiConfig.F_RESULT);
            String token = JSONUtils326.getString(response, ApiConfig.F_TOKEN);
            if (result.equals(ApiConfig.RESULT_OK) == true) {
                // The book id is read as an int here, while ApiAddComment takes book ids as long.
                int bookId = JSONUtils326.getInt(response, F_BOOK_ID);
                // The template id is read from the field when the reply arrives, so a setParam
                // call made before then changes the id reported here.
                ResultOK(token, mBookTmplId, bookId);
            } else {
                int errCd;
                // Only an error result carries a server code; any other non-ok value becomes
                // ERR_JSON_RESULT.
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
            // The token is null because no reply was parsed on this path.
            ResultError(null, errCd, errMsg);
        }
    };

    /**
     * Both hooks are empty; subclasses override them to get the new book id or the error.
     */
    protected void ResultOK(String token, String bookTplId, int bookId) {}
    protected void ResultError(String token, int errCd, String errMsg) {}
}
