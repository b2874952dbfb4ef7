/*
 * Merges one batch of server chip records into the local share table on a background loader. For
 * each chip it first updates a row already linked to it, then claims the matching unlinked local
 * row through the share id and send date in the chip title, and only then inserts a new row. When
 * the bundle marks the last batch, rows still waiting to be added, edited or deleted are set to
 * the matching error status. Writes go through the silent URI, and one change notice on
 * CONTENT_URI follows at the end.
 */
package com.minenia.picturebbs.android;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.minenia.lib.ChipListData;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareSyncSaver extends AsyncTaskLoader<Bundle> {
    private final Context mContext;
    private final List<ChipListData> mChipList;
    private final Bundle mBundle;
    static final String KEY_CHIPLIST = "chipList";
    /**
     * Set true on the last batch, so that pending statuses are turned into errors only once the
     * server list has been fully merged.
     */
    static final String KEY_FINISHER = "finisher";

    public ShareSyncSaver(Context context, Bundle arg) {
        super(context);
        List<ChipListData> chipList = null;
        if (arg != null)
            chipList = arg.getParcelableArrayList(KEY_CHIPLIST);
        mContext = context;
        mChipList = chipList;
        mBundle = arg;
        Log.d("ShareSyncSaver", "bundle:" + arg);
    }

    @Override
    public Bundle loadInBackground() {
        if (mChipList != null) {
            int max = mChipList.size();
            ContentValues values = new ContentValues();
            ContentResolver cr = mContext.getContentResolver();
            for (int i = 0; i < max; i++) {
                ChipListData cdata = mChipList.get(i);
                if (cdata != null) {
                    long shareId = 0L;
                    long sendDate = 0;
                    // A title that is not all digits is read as JSON after backslashes are
                    // removed, so {\"SHARE_ID\":12,\"SEND_DATA\":34} yields share id 12 and send
                    // date 34; a digits-only title leaves both at 0.
                    if (TextUtils.isDigitsOnly(cdata.mTitle) == false) {
                        String jo = cdata.mTitle.replace("\\", "");
                        try {
                            shareId = JSONUtils326.getLong(new JSONObject(jo),
                                    "SHARE_ID");
                            sendDate = JSONUtils326.getLong(new JSONObject(jo),
                                    "SEND_DATA");
                        } catch (JSONException e) {
                            // A title that fails to parse is treated like a digits-only one, and
                            // step 2 is skipped.
                            shareId = 0L;
                            sendDate = 0L;
                            e.printStackTrace();
                        }
                    }
                    // One ContentValues object is reused for every chip, so it is cleared before
                    // each chip's columns are filled in.
                    values.clear();
                    values.put("chip_id", cdata.mChipId);
                    values.put("mark_date", cdata.mMarkingDate);
                    values.put("comment", cdata.mDetail);
                    values.put("up_status", SharedData.UPSTATUS_DONE);
                    values.put("net_img_thumbnail",
                            cdata.mThumbnail);
                    values.put("view_count", cdata.mViewCount);
                    values.put("suteki_count", cdata.mSutekiCount);
                    values.put("create_date", cdata.mCreateDate);
                    values.put("up_date", cdata.mUpdate);

                    Log.d("SERVER CHIP", cdata.mLinkChipId);
                    Log.d("SERVER SHAREID", shareId);
                    StringBuilder sb = new StringBuilder();
                    // Step 1 leaves out rows waiting for deletion or whose deletion failed, so
                    // server data does not overwrite them.
                    sb.append("link_chip_id").append("=?")
                            .append(" AND ")
                            .append("up_status").append("!=")
                            .append(SharedData.UPSTATUS_ERROR_DEL)
                            .append(" AND ").append("up_status")
                            .append("!=").append(SharedData.UPSTATUS_WAITING_DEL);
                    int row = 0;
                    row = cr.update(SharedData.CONTENT_SILENT_URI, values,
                            sb.toString(), new String[]{String.valueOf(cdata.mLinkChipId)});
                    Log.d("Link_CHIP_ID MATCH:", cdata.mLinkChipId);
                    if (row == 0) {
                        // Added only after step 1 so that steps 2 and 3 write the link.
                        values.put("link_chip_id",
                                Long.valueOf(cdata.mLinkChipId));
                        // Step 2 needs both values from the title; it links the local row with
                        // that id if its create_date equals the send date and it has no link yet.
                        if (shareId != 0 && sendDate != 0) {
                            Uri uri = ContentUris.withAppendedId(
                                    SharedData.CONTENT_SILENT_URI, shareId);
                            sb.setLength(0);
                            sb.append("create_date").append("=")
                                    .append(sendDate).append(" AND ")
                                    .append("(").append("link_chip_id")
                                    .append("=0 OR ").append("link_chip_id")
                                    .append(" IS NULL)");
                            row = cr.update(uri, values, sb.toString(), null);
                            Log.d("SHARE_ID MATCH:", shareId);
                        }
                        if (row == 0) {
                            // ADD NEW RECORD
                            sb.setLength(0);
                            sb.append("link_chip_id").append("=?");
                            String[] projection = {"link_chip_id"};
                            // Step 3 queries by link id again because step 1 skipped rows in a
                            // delete status; finding any row stops a duplicate insert.
                            Cursor c = cr.query(SharedData.CONTENT_SILENT_URI, projection, sb.toString(), new String[]{String.valueOf(cdata.mLinkChipId)}, null);
                            if (c == null || c.getCount() == 0) {
                                Uri newUri = cr.insert(SharedData.CONTENT_SILENT_URI, values);
                                Log.d("ADD SHARE_ID:",
                                        ContentUris.parseId(newUri));
                            }
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                }
            }
            // Runs after the whole batch, so any row still waiting to be added, including a
            // timed-out one, edited or deleted was not confirmed by the server and is marked as an
            // error.
            if (mBundle.getBoolean(KEY_FINISHER)) {
                values.clear();
                values.put("up_status", SharedData.UPSTATUS_ERROR_ADD);
                StringBuilder sb = new StringBuilder();
                sb.append("up_status").append("=")
                        .append(SharedData.UPSTATUS_WAITING_ADD)
                        .append(" OR ").append("up_status")
                        .append("=")
                        .append(SharedData.UPSTATUS_TIMEOUT);
                cr.update(SharedData.CONTENT_SILENT_URI, values,
                        sb.toString(), null);

                values.clear();
                values.put("up_status",
                        SharedData.UPSTATUS_ERROR_EDIT);
                sb.setLength(0);
                sb.append("up_status").append("=")
                        .append(SharedData.UPSTATUS_WAITING_EDIT);
                cr.update(SharedData.CONTENT_SILENT_URI, values,
                        sb.toString(), null);

                values.clear();
                values.put("up_status",
                        SharedData.UPSTATUS_ERROR_DEL);
                sb.setLength(0);
                sb.append("up_status").append("=")
                        .append(SharedData.UPSTATUS_WAITING_DEL);
                cr.update(SharedData.CONTENT_SILENT_URI, values,
                        sb.toString(), null);
            }
            // Updates went through the silent URI, so a single notice on CONTENT_URI tells
            // observers that the table changed.
            cr.notifyChange(SharedData.CONTENT_URI, null);
        }
        // The input bundle is returned as it is, so the caller can read its own flags, such as the
        // finisher flag, from the result.
        return mBundle;
    }
}
