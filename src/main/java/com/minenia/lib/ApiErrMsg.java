/*
 * Turns numeric error codes into user-facing strings taken from Android string resources. The
 * codes come from server JSON responses, network failures and app-side input checks. The JSON
 * overloads read the "result", "err" and "error_list" fields and look each code up through the int
 * overload. They join the resulting messages with newlines, so the int overload's switch is the
 * one code-to-text table that both JSON paths go through. Every member is static and nothing is
 * stored between calls; a Context is needed only to read resources.
 */
package com.minenia.lib;

import android.content.Context;
import android.text.TextUtils;

import com.evrofen.lib.base.JSONUtils326;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * サーバAPIエラーメッセージ
 */
public final class ApiErrMsg {

    /**
     * Shown as the general system message. Its text is also reused, with the code appended, for
     * several app-side codes further down.
     */
    public static final int ERR_API_SYSTEM = -10000;

    /**
     * The two status codes have opposite signs: the exception status is positive and the
     * not-connected status is negative.
     */
    public static final int STATUS_EX_ERROR = 991;
    public static final int STATUS_NOT_CONNECTED = -992;

    public static final int STATUS_BAD_REQUEST = 400;

    /**
     * Server codes are negative and grouped by hundreds: single digits up to -15 for request
     * fields, -1xx for users, -2xx for files, -3xx for images, -4xx for books, -5xx for chips,
     * -6xx for comments and -7xx for the suteki group.
     */
    public static final int ERR_API_MINENIA_ID = -1;
    public static final int ERR_API_THEME_ID = -2;
    public static final int ERR_API_TOKEN = -3;

    public static final int ERR_API_EMAIL = -4;
    public static final int ERR_API_EMAIL_LENGTH = -5;
    public static final int ERR_API_ALPHA = -6;
    public static final int ERR_API_PASSWORD = -7;
    public static final int ERR_API_PASSWORD_REPEAT = -8;
    public static final int ERR_API_PASSWORD_LENGTH = -9;
    public static final int ERR_API_PASSWORD_TYPE = -10;
    public static final int ERR_API_PHONE_TYPE = -11;
    public static final int ERR_API_APP_ID = -12;
    public static final int ERR_API_PHONE = -13;
    public static final int ERR_API_ID_PWD_PAIR = -15;

    public static final int ERR_API_NO_USER = -101;
    public static final int ERR_API_REJECT_USER = -104;
    public static final int ERR_API_EMAIL_OTHER = -106;
    public static final int ERR_API_EMAIL_OWN = -110;

    public static final int ERR_API_FILE_UPLOAD = -201;
    public static final int ERR_API_FILE_DATA = -202;
    public static final int ERR_API_FILE_TYPE = -203;
    public static final int ERR_API_FILE_SIZE = -204;

    public static final int ERR_API_IMG_UPLOAD = -301;
    public static final int ERR_API_IMG_DATA = -302;
    public static final int ERR_API_IMG_TYPE = -303;
    public static final int ERR_API_IMG_SIZE = -304;

    public static final int ERR_API_BOOK_NOT_EXIST = -401;
    public static final int ERR_API_BOOK_NOT_OPEN = -402;
    public static final int ERR_API_BOOK_NOT_WRITE = -403;
    public static final int ERR_API_BOOK_TIMER = -404;
    public static final int ERR_API_BOOK_PSWD = -405;

    public static final int ERR_API_CHIP_NOT_EXIST = -501;
    public static final int ERR_API_CHIP_NOT_OPEN = -502;
    public static final int ERR_API_CHIP_NOT_DELETE = -504;
    public static final int ERR_API_CHIP_NO_THUMBNAIL = -505;
    public static final int ERR_API_CHIP_X_MARKING = -507;

    public static final int ERR_API_SUTEKI_NOT_EXIST = -701;
    public static final int ERR_API_SUTEKI_NOT_DELTE = -702;
    public static final int ERR_API_SUTEKI_IS_ON = -703;
    public static final int ERR_API_SUTEKI_NO_ID = -704;

    public static final int ERR_API_COMMENT_NOT_EXIST = -601;
    public static final int ERR_API_COMMENT_NOT_DELETE = -602;
    public static final int ERR_API_COMMENT_NO_ID = -603;

    /**
     * Every constant used as a case label must have a distinct value, or the switch in
     * getErrMsg(Context, int) will not compile; check this before adding a code.
     */
    public static final int ERR_API_PARAM = -90;

    // 通信関連のエラーコード
    public static final int ERR_GENERIC = -890;
    /**
     * These communication codes sit in the -890 to -896 range. ERR_AUTH, ERR_PARSE_RESPONSE and
     * ERR_SERVER share one message in the switch.
     */
    public static final int ERR_COMMUNICATION = -891;
    public static final int ERR_NOT_CONNECTED = -892;
    public static final int ERR_TIMEOUT = -893;
    public static final int ERR_AUTH = -894;
    public static final int ERR_PARSE_RESPONSE = -895;
    public static final int ERR_SERVER = -896;

    // アプリ固有のエラーコード
    public static final int ERR_APP_EX = 800;
    /**
     * App-side codes are positive, from 800 to 809, so they cannot collide with the negative
     * server codes.
     */
    public static final int ERR_MUST = 801;
    public static final int ERR_PHONE_NO = 802;
    public static final int ERR_EMAIL = 803;
    public static final int ERR_ALPHA_NUM = 804;
    public static final int ERR_STRING_LESS = 805;
    public static final int ERR_STRING_MORE = 806;
    public static final int ERR_STRING_NOMATCH = 807;
    public static final int ERR_JSON_RESULT = 808;
    public static final int ERR_JSON_EX = 809;

    /**
     * There is no case for this code or for ERR_EMERGENCY, so getErrMsg(Context, int) returns the
     * "NOT DIFINED ERR:" text for them.
     */
    public static final int ERR_NOT_SYNC = 899;

    // アプリ固有の致命的エラーコード
    public static final int ERR_EMERGENCY = -9999;

    /**
     * Same as the three-argument form with an empty prefix, so the result starts directly with the
     * main error message.
     */
    public static String getErrMsg(Context con, JSONObject jsonObj) {
        return getErrMsg(con, jsonObj, "");
    }

    /**
     * Returns "" unless the response's "result" is exactly "error". Otherwise it builds the
     * optional caller prefix, then the message for "err", then one line per "error_list" entry.
     * Example: errMsg "Save failed", err -401 and an error_list of {"theme_id": -2} give "Save
     * failed\n" followed by the -401 message, then "\n" and the -2 message.
     */
    public static String getErrMsg(Context con, JSONObject jsonObj, String errMsg) {
        String rv = "";
        String result = JSONUtils326.getString(jsonObj, "result");
        // The constant comes first in the comparison, so a null result simply counts as not an
        // error.
        if ("error".equals(result)) {
            // The newline is added only after a non-empty prefix, so an empty or null errMsg
            // leaves no blank first line.
            if (!TextUtils.isEmpty(errMsg)) {
                rv = errMsg + "\n";
            }
            int err = JSONUtils326.getInt(jsonObj, "err");
            rv += ApiErrMsg.getErrMsg(con, err);

            // The per-field error_list is optional; without it the result holds only the prefix
            // and the main message.
            JSONObject errList = JSONUtils326.getJSONObject(jsonObj, "error_list");
            if (errList != null) {
                Iterator<?> errParams = errList.keys();
                while( errParams.hasNext() ) {
                    // Only the values are turned into messages. The parameter names serve just to
                    // fetch each value and never appear in the returned text.
                    String currentParamName = (String) errParams.next();
                    int errParamValue = JSONUtils326.getInt(errList, currentParamName);
                    String errParamString = ApiErrMsg.getErrMsg(con, errParamValue);
                    rv += ("\n"+errParamString);
                }
            }
        }
        return rv;
    }

    /**
     * Maps one code to its message. With a null Context it returns "" at once, so it never touches
     * resources in that case.
     */
    public static String getErrMsg(Context con, int err) {

        String rtn = "";

        if (con == null) return rtn;

        switch(err) {
            case ERR_API_SYSTEM: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_SYSTEM); break;

            // The negative status and ERR_NOT_CONNECTED map to the same string resource.
            case STATUS_NOT_CONNECTED: rtn = con.getString(R.string.com_minenia_lib_api_ERR_NOT_CONNECTED); break;
            case STATUS_EX_ERROR: rtn = con.getString(R.string.com_minenia_lib_api_STATUS_EX_ERROR); break;

            case STATUS_BAD_REQUEST: rtn = con.getString(R.string.com_minenia_lib_api_STATUS_BAD_REQUEST); break;

            case ERR_SERVER:
            case ERR_PARSE_RESPONSE:
            case ERR_AUTH:
                rtn = con.getString(R.string.com_minenia_lib_api_ERR_SERVER); break;
            case ERR_TIMEOUT: rtn = con.getString(R.string.com_minenia_lib_api_ERR_TIMEOUT); break;
            case ERR_NOT_CONNECTED: rtn = con.getString(R.string.com_minenia_lib_api_ERR_NOT_CONNECTED); break;
            case ERR_COMMUNICATION: rtn = con.getString(R.string.com_minenia_lib_api_ERR_COMMUNICATION); break;
            case ERR_GENERIC: rtn = con.getString(R.string.com_minenia_lib_api_ERR_GENERIC); break;

            case ERR_API_MINENIA_ID: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_MINENIA_ID); break;
            case ERR_API_THEME_ID: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_THEME_ID); break;
            case ERR_API_TOKEN: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_TOKEN); break;

            case ERR_API_EMAIL: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_EMAIL); break;
            case ERR_API_EMAIL_LENGTH: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_EMAIL_LENGTH); break;
            case ERR_API_ALPHA: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_ALPHA); break;
            case ERR_API_PASSWORD: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_PASSWORD); break;
            case ERR_API_PASSWORD_REPEAT: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_PASSWORD_REPEAT); break;
            case ERR_API_PASSWORD_LENGTH: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_PASSWORD_LENGTH); break;
            case ERR_API_PASSWORD_TYPE: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_PASSWORD_TYPE); break;
            case ERR_API_APP_ID: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_APP_ID); break;
            case ERR_API_PHONE: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_PHONE); break;
            case ERR_API_ID_PWD_PAIR: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_ID_PWD_PAIR); break;

            case ERR_API_NO_USER: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_NO_USER); break;
            case ERR_API_REJECT_USER: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_REJECT_USER); break;
            case ERR_API_EMAIL_OTHER: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_EMAIL_OTHER); break;
            case ERR_API_EMAIL_OWN: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_EMAIL_OWN); break;

            case ERR_API_FILE_UPLOAD: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_FILE_UPLOAD); break;
            case ERR_API_FILE_DATA: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_FILE_DATA); break;
            case ERR_API_FILE_TYPE: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_FILE_TYPE); break;
            case ERR_API_FILE_SIZE: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_FILE_SIZE); break;

            case ERR_API_IMG_UPLOAD: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_IMG_UPLOAD); break;
            case ERR_API_IMG_DATA: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_IMG_DATA); break;
            case ERR_API_IMG_TYPE: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_IMG_TYPE); break;
            case ERR_API_IMG_SIZE: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_IMG_SIZE); break;

            case ERR_API_BOOK_NOT_EXIST: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_BOOK_NOT_EXIST); break;
            case ERR_API_BOOK_NOT_OPEN: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_BOOK_NOT_OPEN); break;
            case ERR_API_BOOK_NOT_WRITE: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_BOOK_NOT_WRITE); break;
            case ERR_API_BOOK_TIMER: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_BOOK_TIMER); break;
            case ERR_API_BOOK_PSWD: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_BOOK_PSWD); break;

            case ERR_API_CHIP_NOT_EXIST: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_CHIP_NOT_EXIST); break;
            case ERR_API_CHIP_NOT_OPEN: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_CHIP_NOT_OPEN); break;
            case ERR_API_CHIP_NOT_DELETE: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_CHIP_NOT_DELETE); break;
            case ERR_API_CHIP_NO_THUMBNAIL: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_CHIP_NO_THUMBNAIL); break;
            case ERR_API_CHIP_X_MARKING: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_CHIP_X_MARKING); break;

            case ERR_API_SUTEKI_NOT_EXIST: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_SUTEKI_NOT_EXIST); break;
            case ERR_API_SUTEKI_NOT_DELTE: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_SUTEKI_NOT_DELTE); break;
            case ERR_API_SUTEKI_IS_ON: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_SUTEKI_IS_ON); break;
            case ERR_API_SUTEKI_NO_ID: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_SUTEKI_NO_ID); break;

            case ERR_API_COMMENT_NOT_EXIST: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_COMMENT_NOT_EXIST); break;
            case ERR_API_COMMENT_NOT_DELETE: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_COMMENT_NOT_DELETE); break;
            case ERR_API_COMMENT_NO_ID: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_COMMENT_NO_ID); break;

            case ERR_API_PARAM: rtn =  con.getString(R.string.com_minenia_lib_api_ERR_API_PARAM); break;


            // These internal failures all show the system message with the numeric code in
            // brackets. For example, 809 becomes the system text followed by "(809)".
            case ERR_MUST:
            case ERR_APP_EX:
            case ERR_JSON_RESULT:
            case ERR_JSON_EX:
                rtn =  con.getString(R.string.com_minenia_lib_api_ERR_API_SYSTEM)
                        + "(" + String.valueOf(err) + ")"; break;
            // App-side validation codes reuse the server's wording. For example, ERR_PHONE_NO
            // shows the same text as ERR_API_PHONE.
            case ERR_PHONE_NO: rtn =  con.getString(R.string.com_minenia_lib_api_ERR_API_PHONE); break;
            case ERR_EMAIL: rtn =  con.getString(R.string.com_minenia_lib_api_ERR_API_EMAIL); break;
            case ERR_ALPHA_NUM: rtn =  con.getString(R.string.com_minenia_lib_api_ERR_API_ALPHA); break;
            // Both the too-short and too-long cases show the password-length message, whatever the
            // field being checked.
            case ERR_STRING_LESS: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_PASSWORD_LENGTH); break;
            case ERR_STRING_MORE: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_PASSWORD_LENGTH); break;
            case ERR_STRING_NOMATCH: rtn = con.getString(R.string.com_minenia_lib_api_ERR_API_PASSWORD_REPEAT); break;

            // Any code without a case, including declared ones such as ERR_API_PHONE_TYPE (-11),
            // yields "NOT DIFINED ERR:" plus the number. For example, -11 gives "NOT DIFINED
            // ERR:-11".
            default:
                rtn = "NOT DIFINED ERR:" + String.valueOf(err); break;
        }
        return rtn;
    }

}
