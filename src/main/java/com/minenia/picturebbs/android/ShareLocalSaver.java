/*
 * Saves a batch of shared pictures into the share content provider on a background loader. The
 * constructor reads the mode, the save directory and the item list from the argument bundle.
 * loadInBackground walks the list: in edit mode it updates each item's existing row, otherwise it
 * finds the source file, has createThumbnail write a medium and a small JPEG, and inserts a new
 * row. Fields such as mSrcPath, mSmallPath, mMediumPath and mMakeStatus carry state from
 * createThumbnail back to loadInBackground. The result bundle reports the mode, the last status,
 * the list size and the last item processed.
 */
package com.minenia.picturebbs.android;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.evrofen.lib.base.Log;
import com.evrofen.lib.base.MediaUtils326;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareLocalSaver extends AsyncTaskLoader<Bundle>
{
	private Context mContext;
	private SharedData mSd;
	private final List<SharedData> mSharedList;
	private int mMode;
	private String mSrcPath;
	private String mSmallPath;
	private String mMediumPath;
	/**
	 * Status of the most recent createThumbnail call, with the same codes; loadInBackground resets
	 * it to 1 at the start of each run.
	 */
	private int mMakeStatus;
	private int mPos;
	/**
	 * Directory that receives the generated JPEG files; createThumbnail puts it in front of each
	 * file name.
	 */
	private final String mSavePath;

	static final String KEY_MODE="mode";
	static final String KEY_SHARE_LIST="sharelist";
	static final String KEY_SHARE_DATA="sharedata";
	static final String KEY_MAKE_STATUS="status";
	static final String KEY_MEDIUM_PATH="medium";
	static final String KEY_SAVE_PATH="savepath";
	static final String KEY_SMALL_PATH="small";
	static final String KEY_SRC_PATH="src";
	static final String KEY_PAGE_POSITION="pagepos";
	static final String KEY_LIST_SIZE="size";
	static final String KEY_SHARE_ID="id";

	public ShareLocalSaver(Context context,Bundle arg)
	{
		super(context);
		mContext=context;
		// With no argument bundle the list stays null, so loadInBackground does nothing and
		// returns null.
		if (arg != null) {
			mMode = arg.getInt(KEY_MODE);
			mSavePath = arg.getString(KEY_SAVE_PATH);
			mSharedList = arg.getParcelableArrayList(KEY_SHARE_LIST);
		}else {
			mMode = 0;
			mSavePath = null;
			mSharedList = null;
		}
		mSd=null;
	}

	@Override
	public Bundle loadInBackground() {
		Bundle result = null;
		if (mSharedList!= null) {
			int max =  mSharedList.size();
			// Starting at 1 lets edit mode and an empty list report success; in add mode each
			// attempted item overwrites it, so only the last item's status reaches the caller.
			mMakeStatus = 1;
			Log.d("ShareLocalSave doInBackground max:",max);
			for (int i=0;i<max;i++) {
				mSd =  mSharedList.get(i);
				if (mSd != null) {
					// mode 2: edit an existing record
					if (mMode == ShareActivity.MODE_EDIT) {
						ContentValues values = new ContentValues();
						values.put("mark_date", mSd.mMarkDate);
						values.put("comment", mSd.mComment);
						values.put("latitude", mSd.mLatitude);
						values.put("longitude", mSd.mLongitude);
						values.put("up_status", mSd.mUpStatus);
						if (!TextUtils.isEmpty(mSd.mNetMediumPath))
							values.put("net_img_medium", mSd.mNetMediumPath);
						if (!TextUtils.isEmpty(mSd.mNetSrcPath))
							values.put("net_img_src", mSd.mNetSrcPath);
						if (!TextUtils.isEmpty(mSd.mNetThumbnailPath))
							values.put("net_img_thumbnail", mSd.mNetThumbnailPath);
						if (!TextUtils.isEmpty(mSd.mDevMediumPath))
							values.put("dev_img_medium", mSd.mDevMediumPath);
						if (!TextUtils.isEmpty(mSd.mDevSrcPath))
							values.put("dev_img_src", mSd.mDevSrcPath);
						if (!TextUtils.isEmpty(mSd.mDevThumbnailPath))
							values.put("dvt_img_thumbnail", mSd.mDevThumbnailPath);

						Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, mSd.mId);
						int row = mContext.getContentResolver().update(uri, values, null, null);
						// When no row matched, the id is zeroed so the returned item shows that
						// its record no longer exists.
						if (row == 0)
							mSd.mId = 0;
						Log.d("ShareLocalSave doInBackground mode", "EDIT update row:" + row);
					} else {
						Log.d("ShareLocalSave doInBackground mode", "ADD");
						// With no device source path, the path is looked up from the gallery id
						// through MediaStore and stored on the item, so the inserted row's
						// dev_img_src holds it.
						if (TextUtils.isEmpty(mSd.mDevSrcPath)) {
							Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mSd.mGalleryId);
							mSrcPath = MediaUtils326.UriToPath(mContext, uri);
							mSd.mDevSrcPath = mSrcPath;
						} else {
							mSrcPath = mSd.mDevSrcPath;
						}

						// A source path that could not be found skips the item: no files, no row,
						// and mMakeStatus keeps its previous value.
						if (mSrcPath != null) {
							// Cleared first so that a failure before file names are chosen leaves
							// null thumbnail paths on the item, not the previous item's paths.
							mSmallPath = null;
							mMediumPath = null;
							mMakeStatus = createThumbnail(mSrcPath);
							mSd.mDevThumbnailPath = mSmallPath;
							mSd.mDevMediumPath = mMediumPath;

							// Only status 1 inserts a row; the net paths start empty and the
							// counters start at zero, to be filled in by later saves.
							if (mMakeStatus > 0) {
								ContentValues values = new ContentValues();
								values.put("gallery_id", mSd.mGalleryId);
								values.put("link_chip_id", 0L);
								values.put("chip_id", 0L);
								values.put("mark_date", mSd.mMarkDate);
								values.put("comment", mSd.mComment);
								values.put("latitude", mSd.mLatitude);
								values.put("longitude", mSd.mLongitude);
								values.put("dvt_img_thumbnail", mSmallPath);
								values.put("dev_img_medium", mMediumPath);
								values.put("dev_img_src", mSd.mDevSrcPath);
								values.put("up_status", mSd.mUpStatus);
								values.put("net_img_thumbnail", "");
								values.put("net_img_medium", "");
								values.put("net_img_src", "");
								values.put("view_count", 0L);
								values.put("suteki_count", 0);
								values.put("up_date", 0L);
								values.put("create_date", mSd.mCreateDate);
								Uri newUri = mContext.getContentResolver().insert(SharedData.CONTENT_URI, values);
								// The new row id is written back onto the item so that later edits
								// and net-path saves can address this row.
								mSd.mId = ContentUris.parseId(newUri);
							}
						}
					}
				}
			}
			result = new Bundle();
			result.putInt(KEY_MODE, mMode);
			result.putInt(KEY_MAKE_STATUS, mMakeStatus);
			result.putInt(KEY_LIST_SIZE, max);
			// mSd is the last list entry looked at, which may be null, so with several items only
			// the last one reaches the caller.
			result.putParcelable(KEY_SHARE_DATA, mSd);
			result.putInt(KEY_PAGE_POSITION,mPos);
		}
		return result;
	}

	// Returns 1 on success, 0 for an empty path, -1 / -2 when the medium / small bitmap
	// could not be made, -3 when the files could not be written.
	private int createThumbnail(String src) {
		// An empty path returns 0 before any bitmap work.
		if (TextUtils.isEmpty(src))
			return 0;
		else
			Log.d("CREATE-THUMBNAIL", "START:" + src);

		int result =0;
		Bitmap midBmp=null;
		Bitmap smallBmp=null;
		try {
			// The medium bitmap is loaded fitted to SHORTWIDTH_PX, and the small one is cropped
			// from it rather than from the source file.
			midBmp = MediaUtils326.fitLoadBitmap(src, CruiseConfig.SHORTWIDTH_PX, CruiseConfig.SHORTWIDTH_PX,1, false, false);

			if (midBmp != null) {
				Log.d("CREATE-THUMBNAIL", "Mid W:" + midBmp.getWidth());
				smallBmp = MediaUtils326.cropBitmap(midBmp, CruiseConfig.THUMBNAIL_PX, CruiseConfig.THUMBNAIL_PX);
				if (smallBmp != null) {
					Log.d("CREATE-THUMBNAIL", "Small w:" + smallBmp.getWidth());
					// One millisecond stamp T names both files, as <save>/<small prefix>T.jpg and
					// <save>/<medium prefix>T.jpg, so the pair can be matched.
					String timeF = String.valueOf(System.currentTimeMillis());
					StringBuilder sb = new StringBuilder();
					// The paths are set before any file is opened, so on -3 they still name files
					// that may be missing; the caller copies them onto the item but does not
					// insert a row.
					mSmallPath = sb.append(mSavePath).append(File.separator).append(CruiseConfig.DEV_SMALL_PREFIX).append(timeF).append(".jpg").toString();
					sb.setLength(0);
					mMediumPath = sb.append(mSavePath).append(File.separator).append(CruiseConfig.DEV_MEDIUM_PREFIX).append(timeF).append(".jpg").toString();
					FileOutputStream foutM = null;
					FileOutputStream foutS = null;
					try {
						foutM = new FileOutputStream(mMediumPath);
						midBmp.compress(Bitmap.CompressFormat.JPEG, 95, foutM);
						foutS = new FileOutputStream(mSmallPath);
						smallBmp.compress(Bitmap.CompressFormat.JPEG, 95, foutS);
						result = 1;
						Log.d("CREATE-THUMBNAIL", "Make Files OK");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						result = -3;
						Log.d("CREATE-THUMBNAIL", "Make Files ERROR");
					}finally {
						// Each stream that was opened is flushed and closed here, whether or not
						// writing succeeded.
						if (foutM != null) {
							try {
								foutM.flush();
								foutM.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (foutS != null) {
							try {
								foutS.flush();
								foutS.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}else {
					result = -2;
				}
			}else {
				result = -1;
			}
		} finally {
			// Both bitmaps are recycled on every path out of the method, since only the files and
			// paths are kept.
			if (midBmp != null) {
				midBmp.recycle();
			}
			if (smallBmp != null) {
				smallBmp.recycle();
			}
		}
		return result;
	}
}
