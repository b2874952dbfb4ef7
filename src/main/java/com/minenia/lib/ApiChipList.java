/*
 * Fetches a month or a page of chips from a book on the Minenia server and turns the reply into
 * ChipListData objects. Callers set the shared query with setBasicParam and then choose one list
 * order with a setMode method. Each setMode method overwrites all five paging fields. exec sends
 * the query, and the success listener parses chip_list before calling ResultOK. Only positive
 * paging values and a non-empty owner or chip type go into the form, so a mode's zeros drop those
 * fields. Server errors and transport failures both end in ResultError.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiChipList {

    private static final String CGI                 = "app_chip_list.php";
    private static final String F_OWNER_ID          = "chip_minenia_id";
    private static final String F_BOOK_ID           = "book_id";
    private static final String F_CHIP_TYPE         = "chip_type";
    private static final String F_THUMBNAIL_TYPE    = "thumbnail_kind";
    private static final String F_SHARE_TYPE        = "share_type";
    private static final String F_LIST_ORDER        = "order";
    private static final String F_LIST_YEAR         = "year";
    private static final String F_LIST_MONTH        = "month";
    private static final String F_LIST_INDEX        = "no";
    private static final String F_LIST_COUNT        = "num";
    /**
     * time_diff is used twice: as the time zone in the request, and in the reply as each chip's
     * offset for its marking date.
     */
    private static final String F_TIME_ZONE         = "time_diff";

    private static final String F_CHIP_LIST         = "chip_list";
    private static final String F_CHIP_ID           = "chip_id";
    private static final String F_LINK_CHIP_ID      = "link_chip_id";
    private static final String F_TITLE             = "title";
    private static final String F_DETAIL            = "detail";
    private static final String F_EMOTION           = "mark";
    private static final String F_HOSHI             = "hoshi";
    private static final String F_MARKING_DATE      = "memory_date";
    private static final String F_UPDATE            = "change_date";
    private static final String F_CREATE_DATE       = "regist_date";
    private static final String F_THUMBNAIL         = "thumbnail";
    private static final String F_VIEW_COUNT        = "view_count";
    private static final String F_COMMENT_CNT       = "comment_num";
    private static final String F_COMMENT_MALE_CNT  = "comment_male_num";
    private static final String F_COMMENT_FEMALE_CNT = "comment_female_num";
    private static final String F_SUTEKI_CNT        = "suteki_num";
    private static final String F_SUTEKI_MALE_CNT   = "suteki_male_num";
    private static final String F_SUTEKI_FEMALE_CNT = "suteki_female_num";

    private final String mUrl;
    private Context mContext;
    
    /**
     * Because of these defaults, exec runs even without setBasicParam. The string fields start
     * empty rather than null, so the isEmpty checks drop owner and chip type, and thumbnail_kind
     * goes out as an empty string.
     */
    private String mMineniaId   = "";
    private int mThemeId        = 0;
    private String mOwnerId     = "";
    private int mBookId         = 0;
    private String mChipType    = "";
    private String mThumbnailType = "";

    /**
     * Only the setMode methods write this paging state. Zero in year, month, index or count means
     * that field is not sent. Order is always sent, so with no mode set it goes out as 0.
     */
    private int mListOrder  = 0;
    private int mListYear   = 0;
    private int mListMonth  = 0;
    private int mListIndex  = 0;
    private int mListCount  = 0;
    private int mShareType  = 0;
    
    public ApiChipList(Context context, int develop) {
        mContext = context;
        if (develop > 0) {
            mUrl = ApiConfig.MINENIA_DEV_SERVER + CGI;
        } else {
            mUrl = ApiConfig.MINENIA_SERVER + CGI;
        }
    }

    /**
     * The parameter order is not the field order: bookId comes before chipType and thumbnailType,
     * and ownerId comes after them. An empty or null ownerId or chipType leaves its field out.
     */
    public ApiChipList setBasicParam(String mineniaId, int themeId, int bookId, String chipType, String thumbnailType, String ownerId, int shareType) {
        mMineniaId = mineniaId;
        mThemeId = themeId;
        mOwnerId = ownerId;
        mBookId = bookId;
        mChipType = chipType;
        mThumbnailType = thumbnailType;
        mShareType = shareType;
        return this;
    }

    // list orders: 1 = time line, 2 = marking date, 3 = entry date, 4 = update
    public ApiChipList setModeTimeLine(int year, int month) {
        mListOrder = 1;
        mListYear = year;
        mListMonth = month;
        mListIndex = 0;
        mListCount = 0;
        return this;
    }

    /**
     * Marking date mode combines a month filter with paging. For example, pageNo 3 and
     * numberPerPage 20 send no=3 and num=20, while pageNo 0 leaves out no entirely.
     */
    public ApiChipList setModeMarkingDate(int year, int month, int pageNo, int numberPerPage) {
        mListOrder = 2;
        mListYear = year;
        mListMonth = month;
        mListIndex = pageNo;
        mListCount = numberPerPage;
        return this;
    }

    /**
     * Entry date mode clears year and month, so only order, no and num describe the requested
     * page.
     */
    public ApiChipList setModeEntryDate(int pageNo, int numberPerPage) {
        mListOrder = 3;
        mListYear = 0;
        mListMonth = 0;
        mListIndex = pageNo;
        mListCount = numberPerPage;
        return this;
    }

    /**
     * This mode matches entry date mode, except that it sends order 4.
     */
    public ApiChipList setModeUpdate(int pageNo, int numberPerPage) {
        mListOrder = 4;
        mListYear = 0;
        mListMonth = 0;
        mListIndex = pageNo;
        mListCount = numberPerPage;
        return this;
    }

    public void exec(RequestQueue queue, String token, String volleyTag) {
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put(ApiConfig.F_MINENIA_ID, mMineniaId);
        postParams.put(ApiConfig.F_THEME_ID, String.valueOf(mThemeId));
        postParams.put(ApiConfig.F_TOKEN, token);
        if (!TextUtils.isEmpty(mOwnerId)) {
            postParams.put(F_OWNER_ID, mOwnerId);
        }
        postParams.put(F_BOOK_ID, String.valueOf(mBookId));
        if (!TextUtils.isEmpty(mChipType)) {
            postParams.put(F_CHIP_TYPE, mChipType);
        }

        // Unlike owner and chip type, thumbnail_kind and share_type are always sent, even as an
        // empty string or 0.
        postParams.put(F_THUMBNAIL_TYPE, mThumbnailType);
        postParams.put(F_SHARE_TYPE, String.valueOf(mShareType));
        postParams.put(F_LIST_ORDER, String.valueOf(mListOrder));
        if (mListYear > 0) {
            postParams.put(F_LIST_YEAR, String.valueOf(mListYear));
        }
        if (mListMonth > 0) {
            postParams.put(F_LIST_MONTH, String.valueOf(mListMonth));
        }
        if (mListIndex > 0) {
            postParams.put(F_LIST_INDEX, String.valueOf(mListIndex));
        }
        if (mListCount > 0) {
            postParams.put(F_LIST_COUNT, String.valueOf(mListCount));
        }
        // The time_diff sent is always a zero offset, whatever the device's time zone.
        postParams.put(F_TIME_ZONE, "+0:00");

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
            Log.d("API CHIP LIST Response:", response);
            // The list is created before the result check, so ResultOK gets an empty list rather
            // than null when chip_list is missing or has no entries.
            List<ChipListData> chipList = new ArrayList<ChipListData>();

            String result = JSONUtils326.getString(response, ApiConfig.F_RESULT);
            String token = JSONUtils326.getString(response, ApiConfig.F_TOKEN);
            if (result.equals(ApiConfig.RESULT_OK) == true) {
                JSONArray arryChipList = JSONUtils326.getJSONArray(response, F_CHIP_LIST);
                if (arryChipList != null) {
                    int nCnt = arryChipList.length();
                    if (nCnt > 0) {
                        // Entries that do not read as objects are skipped, so the list can be
                        // shorter than the array.
                        for (int i = 0; i < nCnt; i ++) {
                            ChipListData chip = new ChipListData();
                            JSONObject obj = JSONUtils326.getJSONObject(arryChipList, i);
                            if (obj != null) {
                                chip.mChipId = JSONUtils326.getLong(obj, F_CHIP_ID);
                                chip.mLinkChipId = JSONUtils326.getLong(obj, F_LINK_CHIP_ID);
                                chip.mTitle = JSONUtils326.getString(obj, F_TITLE);
                                chip.mDetail = JSONUtils326.getString(obj, F_DETAIL);
                                chip.mEmotion = JSONUtils326.getInt(obj, F_EMOTION);
                                chip.mHoshi = JSONUtils326.getInt(obj, F_HOSHI);

                                // The marking date is converted with the chip's own time_diff,
                                // while the update and creation dates use the one-argument form
                                // with no offset.
                                String dTimeZone = JSONUtils326.getString(obj, F_TIME_ZONE);
                                chip.mMarkingDate = FormatUtils326.longDateUTC(JSONUtils326.getString(obj, F_MARKING_DATE), dTimeZone);
                                chip.mUpdate = FormatUtils326.longDateUTC(JSONUtils326.getString(obj, F_UPDATE));
                                chip.mCreateDate = FormatUtils326.longDateUTC(JSONUtils326.getString(obj, F_CREATE_DATE));

                                chip.mThumbnail = JSONUtils326.getString(obj, F_THUMBNAIL);
                                chip.mViewCount = JSONUtils326.getInt(obj, F_VIEW_COUNT);
                                chip.mCommentCount = JSONUtils326.getInt(obj, F_COMMENT_CNT);

                                chip.mCommentMaleCount = JSONUtils326.getInt(obj, F_COMMENT_MALE_CNT);
                                chip.mCommentFemaleCount = JSONUtils326.getInt(obj, F_COMMENT_FEMALE_CNT);
                                chip.mSutekiCount = JSONUtils326.getInt(obj, F_SUTEKI_CNT);
                                chip.mSutekiMaleCount = JSONUtils326.getInt(obj, F_SUTEKI_MALE_CNT);
                                chip.mSutekiFemaleCount = JSONUtils326.getInt(obj, F_SUTEKI_FEMALE_CNT);

                                chipList.add(chip);
                            }
                        }
                    }
                }
                ResultOK(token, chipList);
            } else {
                // Any non-ok result reads err directly. Unlike ApiAddComment and ApiCreateBook,
                // there is no fallback here for a missing code or an unexpected result value.
                int errCd = JSONUtils326.getInt(response, ApiConfig.F_ERROR_CD);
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
            // The token is null on this path because no reply was parsed.
            ResultError(null, errCd, errMsg);
        }
    };

    /**
     * Both hooks are no-ops. The list passed to ResultOK is a new ArrayList for each reply, so the
     * receiver can keep it.
     */
    protected void ResultOK(String token, List<ChipListData> chipList) {}
    protected void ResultError(String token, int errCd, String errMsg) {}
}
