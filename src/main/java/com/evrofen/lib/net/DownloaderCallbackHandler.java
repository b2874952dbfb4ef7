/*
 * Turns the result Bundle posted by Downloader into a call to onDone or onFail, chosen by the
 * SUCCESS flag, and then always calls onFinally.
 */
package com.evrofen.lib.net;

import android.os.Handler;
import android.os.Message;

public abstract class DownloaderCallbackHandler extends Handler {
	@Override
	public void handleMessage(Message msg){
		boolean isPostSuccess = msg.getData().getBoolean("SUCCESS");
		int statusCd = msg.getData().getInt("STATUS");

		if (isPostSuccess) {
			onDone(statusCd);
		} else {
			// RESPONSE is only put in the Bundle when SUCCESS is false, so it is read only on this
			// branch.
			String httpResponse = msg.getData().get("RESPONSE").toString();
			onFail(statusCd ,httpResponse);
		}
		onFinally();

	}
	public abstract void onDone(int statusCode);
	public abstract void onFail(int statusCode,String httpResponse);
	public void onFinally(){}
}
