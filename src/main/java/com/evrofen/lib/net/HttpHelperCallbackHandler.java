/*
 * Unpacks the Bundle sent by HttpHelper.onPostExecute and routes it: SUCCESS true calls onDone,
 * false calls onFail, each with the STATUS code and RESPONSE text, then onFinally runs.
 */
package com.evrofen.lib.net;

import android.os.Handler;
import android.os.Message;

public abstract class HttpHelperCallbackHandler extends Handler {
	public abstract void onDone(int statusCode, String response);
	public abstract void onFail(int statusCode, String response);
	@Override
	public void handleMessage(Message msg) {
		boolean isPostSuccess;
		String httpResponse;
		int statusCd;

		isPostSuccess = msg.getData().getBoolean("SUCCESS");
		httpResponse = msg.getData().get("RESPONSE").toString();
		statusCd = msg.getData().getInt("STATUS");
		if (isPostSuccess) {
			onDone(statusCd, httpResponse);
		} else {
			onFail(statusCd, httpResponse);
		}
		onFinally();
	}

	public void onFinally() {

	}
}
