/*
 * Runs as an IntentService that pages through the server's list of shared chips in blocks and
 * merges each item into the local shared table through the content provider. Each block is a
 * blocking Volley POST. Each item first updates the row already linked to its server id. Failing
 * that, it claims the local row named in its title. Failing that, it is inserted when no row
 * carries that id. After the final block, rows still waiting to be sent are marked as errors.
 * Progress, completion and errors are announced with ACTION_UPDATE_MY_SHARED broadcasts. The
 * instance fields carry one run's state from onHandleIntent into syncServerData.
 */
package com.minenia.picturebbs.android;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.minenia.lib.ApiErrMsg;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedDbUpdateService extends IntentService {
	public static final String ACTION_UPDATE_MY_SHARED =
			"com.minenia.cruise.android.ACTION_UPDATE_MY_SHARED";
	/**
	 * Intent extras. The start index defaults to 1, a last index of 0 means no upper bound, and
	 * the block size defaults to DEFAULT_UPDATE_COUNT.
	 */
	static final String KEY_START_INDEX = "START_INDEX";
	static final String KEY_LAST_INDEX = "LAST_INDEX";
	static final String KEY_BLOCK_SIZE = "BLOCK_SIZE";
	private static final int DEFAULT_UPDATE_COUNT = 20;
	static final String KEY_MSG_FLAG = "MSG_FLAG";
	static final String KEY_MSG = "UPDATED_MSG";
	static final String KEY_UPDATED_COUNT = "UPDATED_COUNT";

	private static final String F_BOOK_ID = "book_id";
	private static final String F_THUMBNAIL_TYPE = "thumbnail_kind";
	private static final String F_SHARE_TYPE = "share_type";
	private static final String F_LIST_ORDER = "order";
	private static final String F_LIST_INDEX = "no";
	private static final String F_LIST_COUNT = "num";
	private static final String F_TIME_ZONE = "time_diff";
	private static final String F_CHIP_LIST = "chip_list";
	private static final String F_LINK_CHIP_ID = "link_chip_id";
	private static final String F_CHIP_ID = "chip_id";
	private static final String F_MARKING_DATE = "memory_date";
	private static final String F_DETAIL = "detail";
	private static final String F_THUMBNAIL = "thumbnail";
	private static final String F_VIEW_COUNT = "view_count";
	private static final String F_SUTEKI_CNT = "suteki_num";
	private static final String F_CREATE_DATE = "regist_date";
	private static final String F_UPDATE = "change_date";
	private static final String F_TITLE = "title";

	private static final String CGI = "app_chip_list.php";

	/**
	 * Reset at the start of every onHandleIntent. IntentService handles intents one at a time on a
	 * single worker thread, so runs never share these values.
	 */
	private CruiseApp app;
	private int startItemIndex;
	private int lastItemIndex;
	private int blockSize;
	private boolean errFlg;
	private boolean msgFlg;
	private String finMsg;

	public SharedDbUpdateService() {
		this("SharedDbUpdateService");
	}

	public SharedDbUpdateService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	Log.d("SharedDbUpdateService", "START");
		startItemIndex = intent.getIntExtra(KEY_START_INDEX, 1);
		lastItemIndex = intent.getIntExtra(KEY_LAST_INDEX, 0);
		blockSize = intent.getIntExtra(KEY_BLOCK_SIZE, DEFAULT_UPDATE_COUNT);
		msgFlg = intent.getBooleanExtra(KEY_MSG_FLAG, false);

		this.app = (CruiseApp)getApplication();
		this.errFlg = false;
		this.finMsg = "";
		Boolean fin = false;

		// Fetches one block per pass, moving the start by blockSize. With start 1, block 20 and
		// last 50, calls run at 1, 21 and 41. At 41, 41+20 = 61 > 50 ends the loop. A failed block
		// also returns true, so an error stops paging.
		while (!fin) {
	    	Log.d("SharedDbUpdateService", "START INDEX:" + startItemIndex);
			fin = syncServerData(startItemIndex, blockSize, lastItemIndex, msgFlg);
			startItemIndex += blockSize;
		}
		
		// Only a run with no error records the refresh time and the finish message. After an error
		// finMsg stays empty.
		if (!errFlg) {
			finMsg = getString(R.string.block_loading_finish);

	        DBHelper.getInstance(app.getApplicationContext()).updSharedDB = System.currentTimeMillis();
		}

		if (msgFlg) {
	    		Log.d("SharedDbUpdateService", "FIN");
	        	Intent finIntent = new Intent();
	        	finIntent.setAction(ACTION_UPDATE_MY_SHARED);
	        	// An updated count of -1 marks this broadcast as the end of the run rather than a
	        	// per-item progress report.
	        	finIntent.putExtra(KEY_UPDATED_COUNT, -1);
	        	finIntent.putExtra(KEY_MSG, finMsg);
	        	sendBroadcast(finIntent);
		}
	}

	/**
	 * Fetches and merges one block starting at startItemIndex. It returns true when paging should
	 * stop: the start is past lastItemIndex, the page is short, the response is not ok, or the
	 * request failed. Its parameters shadow the fields of the same names.
	 */
	private boolean syncServerData(final int startItemIndex, final int blockSize, final int lastItemIndex, boolean msgFlg) {
		Boolean fin = true;
		if (lastItemIndex != 0 && startItemIndex > lastItemIndex) {
			return fin;
		}

		String url;
		if (CruiseConfig.DEV_FLAG > 0) {
			url = "http://apps.dev-board.example/web/php/" + CGI;
		} else {
			url = "https://apps.board.example/web/php/" + CGI;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("minenia_id", app.mineniaId);
		params.put("theme_id", String.valueOf(app.themeId));
		params.put("token", app.token);
		params.put(F_BOOK_ID, String.valueOf(app.shareBookId));
		params.put(F_THUMBNAIL_TYPE, CruiseConfig.THUMBNAIL_S);
		params.put(F_SHARE_TYPE, String.valueOf(1));
		params.put(F_LIST_ORDER, String.valueOf(4));
		params.put(F_LIST_INDEX, String.valueOf(startItemIndex));
		params.put(F_LIST_COUNT, String.valueOf(blockSize));
		// Asks for dates with a zero offset, which matches parsing them with longDateUTC below.
		params.put(F_TIME_ZONE, "+0:00");

		// The future serves as both success and error listener. get() blocks this worker thread
		// until Volley answers, and a Volley error surfaces as ExecutionException.
		final RequestFuture<JSONObject> future = RequestFuture.newFuture();
		JsonBasicRequest request = new JsonBasicRequest(Request.Method.POST, url, params, future, future);
		app.rqueue.add(request);

    	try {
			JSONObject response = future.get();

			String result = JSONUtils326.getString(response, "result");

			if (result.equals("ok")) {
				String token =JSONUtils326.getString(response, "token");
				// Each response carries a new token that is saved before the payload is used. The
				// error branch does the same.
				app.saveToken(token, 0);
				JSONArray ja = JSONUtils326.getJSONArray(response, F_CHIP_LIST);

				if (ja != null) {
					ContentValues values = new ContentValues();
					ContentResolver cr = getContentResolver();
					int j = ja.length();
					if (j > 0) {
						for (int i=0; i < j; i++) {
							JSONObject jo = JSONUtils326.getJSONObject(ja, i);
							if (jo != null) {
								long cruiseChipId = JSONUtils326.getLong(jo, F_LINK_CHIP_ID);
								String title = JSONUtils326.getString(jo, F_TITLE);
								long shareId = 0;
								long sendDate = 0;
								// The title may hold a JSON object with the local share id and send date
								if (!TextUtils.isEmpty(title)) {
									// Strips backslashes so an escaped JSON title can parse. A
									// title that is not JSON leaves shareId at 0, which skips the
									// claim step below.
									title = title.replace("\\", "");
									try {
										shareId = JSONUtils326.getLong(new JSONObject(title), SharedData.KEY_SHARE_ID);
										sendDate = JSONUtils326.getLong(new JSONObject(title), SharedData.KEY_SEND_DATA);
									} catch (JSONException e) {
										shareId = 0;
									}
								}

								// One ContentValues is reused for every item, so it is cleared to
								// drop the previous item's columns.
								values.clear();
								values.put(SharedData.F_MY_CHIP_ID, JSONUtils326.getLong(jo, F_CHIP_ID));
								values.put(SharedData.F_MARK_DATE,
										FormatUtils326.longDateUTC(JSONUtils326.getString(jo, F_MARKING_DATE))
								);
								values.put(SharedData.F_COMMENT, JSONUtils326.getString(jo, F_DETAIL));
								values.put(SharedData.F_UP_STATUS, SharedData.UPSTATUS_DONE);
								values.put(SharedData.F_NET_THUMBNAIL, JSONUtils326.getString(jo, F_THUMBNAIL));
								values.put(SharedData.F_VIEW_COUNT, JSONUtils326.getLong(jo, F_VIEW_COUNT));
								values.put(SharedData.F_SUTEKI_COUNT, JSONUtils326.getInt(jo, F_SUTEKI_CNT));
								values.put(SharedData.F_CREATE_DATE,
										FormatUtils326.longDateUTC(JSONUtils326.getString(jo, F_CREATE_DATE))
								);
								values.put(SharedData.F_UPDATE,
										FormatUtils326.longDateUTC(JSONUtils326.getString(jo, F_UPDATE))
								);
								// Updates the row already linked to this server chip. Rows pending
								// or failed deletion are left out so a local delete is not
								// overwritten with server data.
								StringBuilder sb = new StringBuilder();
								sb.append(SharedData.F_CRUISE_CHIP_ID).append("=").append(cruiseChipId).
										append(" AND ").append(SharedData.F_UP_STATUS).append("!=").append(SharedData.UPSTATUS_ERROR_DEL).
										append(" AND ").append(SharedData.F_UP_STATUS).append("!=").append(SharedData.UPSTATUS_WAITING_DEL);
								int row = cr.update(SharedData.CONTENT_SILENT_URI, values, sb.toString(), null);
								if (row == 0) {
									// Adding the link id here means a claim or insert below ties
									// the row to this server chip.
									values.put(SharedData.F_CRUISE_CHIP_ID, cruiseChipId);
									if (shareId != 0 && sendDate != 0) {
										// Claims the local row with id shareId only when its
										// create date equals sendDate and it is not yet linked.
										// For example, title {"SHARE_ID":7,"SEND_DATA":1000}
										// updates row 7 only if create_date=1000.
										Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_SILENT_URI, shareId);
										sb.setLength(0);
										sb.append(SharedData.F_CREATE_DATE).append("=").append(sendDate).
												append(" AND ").
												append("(").append(SharedData.F_CRUISE_CHIP_ID).append("=0 OR ").
												append(SharedData.F_CRUISE_CHIP_ID).append(" IS NULL)");
										row = cr.update(uri, values, sb.toString(), null);
									}
									if (row == 0) {
										sb.setLength(0);
										sb.append(SharedData.F_CRUISE_CHIP_ID).append("=").append(cruiseChipId);
										// Inserts only if no row at all has this link id. This
										// includes rows skipped by the first update because they
										// await deletion, so those are not duplicated.
										Cursor c = cr.query(
												SharedData.CONTENT_SILENT_URI,
												new String[]{SharedData.F_CRUISE_CHIP_ID},
												sb.toString(),
												null,
												null);
										if (c == null || c.getCount() == 0) {
											Uri newUri = cr.insert(SharedData.CONTENT_SILENT_URI, values);
											ContentUris.parseId(newUri);
										}
										if (c != null) {
											c.close();
										}
									}
								}
								// Reports progress per item with its absolute position, start plus
								// offset in the block.
								if (msgFlg) {
									Log.d("bloadcast", String.valueOf(startItemIndex + i));
									Intent intent = new Intent();
									intent.setAction(ACTION_UPDATE_MY_SHARED);
									intent.putExtra(KEY_UPDATED_COUNT, startItemIndex+i);
									intent.putExtra(KEY_BLOCK_SIZE, blockSize);
									intent.putExtra(KEY_MSG, "");
									sendBroadcast(intent);
								}
							}
						}
					}
					// A page shorter than blockSize is the last one. For example, 12 items for a
					// block of 20 ends paging, as does a next start beyond lastItemIndex.
					fin = (j < blockSize) || (lastItemIndex != 0 && (startItemIndex + blockSize) > lastItemIndex);
					Log.d("fin flag", String.valueOf(startItemIndex)+":"+String.valueOf(fin));
					// Once the server list has been read to the end, rows still waiting for add,
					// edit or delete, and timed-out adds, become the matching error states.
					if (fin) {
						values.clear();
						values.put(SharedData.F_UP_STATUS, SharedData.UPSTATUS_ERROR_ADD);
						StringBuilder sb = new StringBuilder();
						sb.append(SharedData.F_UP_STATUS).append("=").append(SharedData.UPSTATUS_WAITING_ADD).
								append(" OR ").append(SharedData.F_UP_STATUS).append("=").append(SharedData.UPSTATUS_TIMEOUT);
						cr.update(SharedData.CONTENT_SILENT_URI, values, sb.toString(), null);

						values.clear();
						values.put(SharedData.F_UP_STATUS, SharedData.UPSTATUS_ERROR_EDIT);
						sb.setLength(0);
						sb.append(SharedData.F_UP_STATUS).append("=").append(SharedData.UPSTATUS_WAITING_EDIT);
						cr.update(SharedData.CONTENT_SILENT_URI, values, sb.toString(), null);

						values.clear();
						values.put(SharedData.F_UP_STATUS, SharedData.UPSTATUS_ERROR_DEL);
						sb.setLength(0);
						sb.append(SharedData.F_UP_STATUS).append("=").append(SharedData.UPSTATUS_WAITING_DEL);
						cr.update(SharedData.CONTENT_SILENT_URI, values, sb.toString(), null);
					}
					// One notification per block on the normal URI, after the row writes went
					// through the silent URI.
					cr.notifyChange(SharedData.CONTENT_URI, null);
				}
			} else if (result.equals("error")) {
				String token =JSONUtils326.getString(response, "token");
				int errorCd = JSONUtils326.getInt(response, "err");
				String errorMsg = ApiErrMsg.getErrMsg(getApplicationContext(), errorCd);
				this.errFlg = true;
				app.saveToken(token, 0);

				// The error branch leaves fin true, so the loop in onHandleIntent stops after this
				// block.
				if (msgFlg) {
		        	Intent intent = new Intent();
		        	intent.setAction(ACTION_UPDATE_MY_SHARED);
		        	intent.putExtra(KEY_UPDATED_COUNT, startItemIndex);
		        	intent.putExtra(KEY_MSG, errorMsg);
		        	sendBroadcast(intent);
				}
			} else {
				String errorMsg = getString(R.string.com_minenia_lib_api_ERR_GENERIC);
				this.errFlg = true;
				if (msgFlg) {
		        	Intent intent = new Intent();
		        	intent.setAction(ACTION_UPDATE_MY_SHARED);
		        	intent.putExtra(KEY_UPDATED_COUNT, startItemIndex);
		        	intent.putExtra(KEY_MSG, errorMsg);
		        	sendBroadcast(intent);
				}
			}
		} catch (InterruptedException e) {
			// Exceptions are broadcast even when msgFlg is false, so listeners always hear of a
			// failed request.
			this.errFlg = true;
        	Intent intent = new Intent();
        	intent.setAction(ACTION_UPDATE_MY_SHARED);
        	intent.putExtra(KEY_UPDATED_COUNT, startItemIndex);
        	intent.putExtra(KEY_MSG, getString(R.string.error_interrupted_exception));
        	sendBroadcast(intent);
		} catch (ExecutionException e) {
			this.errFlg = true;
        	Intent intent = new Intent();
        	intent.setAction(ACTION_UPDATE_MY_SHARED);
        	intent.putExtra(KEY_UPDATED_COUNT, startItemIndex);
        	intent.putExtra(KEY_MSG, getString(R.string.error_execution_exception));
        	sendBroadcast(intent);
		}
    	
    	return fin;
	}
}
