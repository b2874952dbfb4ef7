/*
 * Turns Volley request failures into a localized message and an ApiErrMsg code. Callers use both
 * together, as StartFragment's error listener does.
 */
package com.minenia.lib;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Volleyエラーメッセージ生成（共通化）
 */
public final class VolleyErrMsg {

    // コンストラクタ
    private VolleyErrMsg() {
    }

    /**
     * エラーメッセージ取得
     *
     * @param context Context
     * @param err VolleyError
     * @return エラーメッセージ
     */
    public static String getErrMsg(Context context, VolleyError err) {
        String ret = "";

        // A null context yields "" because no string resources can be read without it.
        if (context == null) {
            return ret;
        }

        if (err != null) {
            if (err instanceof TimeoutError) {
                ret = context.getString(R.string.com_minenia_lib_api_ERR_TIMEOUT);
            } else if (err instanceof NetworkError) {
                ret = context.getString(R.string.com_minenia_lib_api_ERR_COMMUNICATION);
            } else if (err instanceof NoConnectionError) {
                ret = context.getString(R.string.com_minenia_lib_api_ERR_COMMUNICATION);
            } else if (err instanceof ServerError || err instanceof AuthFailureError || err instanceof ParseError) {
                ret = context.getString(R.string.com_minenia_lib_api_ERR_SERVER);
            } else {
                ret = context.getString(R.string.com_minenia_lib_api_ERR_GENERIC);
            }

            // When the server answered, its HTTP status is appended. For example, a ServerError
            // with status 500 becomes the server message followed by "(500)".
            if (err.networkResponse != null) {
               ret += "(" + err.networkResponse.statusCode + ")";
            }
        } else {
            // A null error still gets the generic message.
            ret = context.getString(R.string.com_minenia_lib_api_ERR_GENERIC);
        }

        return ret;
    }

    /**
     * エラー種別取得
     *
     * @param err VolleyError
     * @return エラー種別
     */
    public static int getErrCd(VolleyError err) {
        int ret;

        // A null err fails every instanceof test and falls through to ERR_GENERIC.
        if (err instanceof TimeoutError) {
            ret = ApiErrMsg.ERR_TIMEOUT;
        } else if (err instanceof NoConnectionError) {
            // NoConnectionError is a NetworkError, so it is tested first.
            ret = ApiErrMsg.ERR_NOT_CONNECTED;
        } else if (err instanceof NetworkError) {
            ret = ApiErrMsg.ERR_COMMUNICATION;
        } else if (err instanceof ServerError) {
            ret = ApiErrMsg.ERR_SERVER;
        } else if (err instanceof AuthFailureError) {
            // Unlike getErrMsg, which gives server, auth and parse failures one shared message,
            // each of them gets its own code here.
            ret = ApiErrMsg.ERR_AUTH;
        } else if (err instanceof ParseError) {
            ret = ApiErrMsg.ERR_PARSE_RESPONSE;
        } else {
            ret = ApiErrMsg.ERR_GENERIC;
        }

        return ret;
    }
}
