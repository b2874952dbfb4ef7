/*
 * Packs everything needed to register one chip in the cruise book into an Intent and starts
 * CruiseUploadService with it; this class makes no network call itself. setAuth, setData and
 * setFilePath fill fields and return this for chaining. execute copies those fields, the upload
 * URL and fixed values from CruiseConfig into extras, and any field never set goes out as null or
 * 0.
 */
package com.minenia.picturebbs.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrofen.lib.base.Log;

public class ApiCruiseShare {
	private static final String CGI = "app_cruise_chip_regist.php";
	public static final String F_CRUISE_MINENIA_ID = "look_minenia_id";
	public static final String F_CRUISE_BOOK_ID = "book_id";
	public static final String F_CRUISE_CHIP_ID = "chip_id";
	public static final String F_CHIP_TYPE = "chip_type";
	public static final String F_SHARE_TYPE = "share_type";
	public static final String F_COMMENT = "detail";
	public static final String F_MARKING_DATE = "memory_date";
	public static final String F_THUMBNAIL1 = "thumbnail1"; //S
	public static final String F_THUMBNAIL1_TYPE = "thumbnail1_kind";
	public static final String F_THUMBNAIL2 = "thumbnail2"; //M
	public static final String F_THUMBNAIL2_TYPE = "thumbnail2_kind";
	public static final String F_LATITUDE = "latitude";
	public static final String F_LONGITUDE = "longitude";
	public static final String F_PHOTO = "photo";
	public static final String F_SEND_DATE = "create_date";
	public static final String F_MY_CHIP_ID = "my_chip_id";
	public static final String F_TIMEZONE = "time_diff";
	public static final String F_TITLE= "title";
	public static final String F_ACCURACY = "accuracy";
	
	/**
	 * Extra keys for the shared-table row id, the small and medium thumbnail paths and the user
	 * agent.
	 */
	public static final String KEY_DB_SHARED_ID = "db_shared_id";
	public static final String KEY_SAVE_PATH = "save_path";
	public static final String KEY_DB_SMALL_PATH = "db_small_path";
	public static final String KEY_DB_MIDEUM_PATH = "db_mideum_path";
	public static final String KEY_UA = "user_agent";
	
	private Context mContext;
	private final String mUrl;
	private final String mUserAgent;
	private String mMineniaId;
	private int mThemeId;
	private String mToken;
	private long mDBSharedId;
	private long mMarkingDate;
	private String mComment;
	private String mDBSmallPath;
	private String mDBMediumPath;
	private double mLatitude;
	private double mLongitude;
	private String mPhotoFile;
	private long mSendDate;
	
	public ApiCruiseShare setAuth(String mineniaId, int themeid, String token) {
		mMineniaId = mineniaId;
		mThemeId = themeid;
		mToken = token;
		return this;
	}
	
	/**
	 * Dates are longs passed through unchanged; no unit or time-zone conversion happens in this
	 * class.
	 */
	public ApiCruiseShare setData(long dbid, long markdate, String comment,
						double latitude, double longitude, long sdate) {
		mDBSharedId = dbid;
		mMarkingDate = markdate;
		mComment = comment;
		mLatitude = latitude;
		mLongitude = longitude;
		mSendDate = sdate;
		return this;
	}
	
	/**
	 * srcfile goes under the photo extra, while smallpath and mediumpath go under the db path
	 * keys, not under the thumbnail1 and thumbnail2 names.
	 */
	public ApiCruiseShare setFilePath(String srcfile, String smallpath, String mediumpath) {
		mPhotoFile = srcfile;
		mDBSmallPath = smallpath;
		mDBMediumPath = mediumpath;
		return this;
	}

	public ApiCruiseShare(Context context, String userAgent, int serverId) {
		mContext = context;
		mUserAgent = userAgent;
		// A positive serverId picks the http host, otherwise the https host, as in the other Api
		// classes.
		mUrl = ((serverId > 0)? "http://apps.devhost.example/web/php/" : "https://apps.mainhost.example/web/php/")
				+ CGI;

	}

	public void execute() {
		Log.d("UP-API", "execute");
		Intent intent = new Intent(mContext, CruiseUploadService.class);
		// The endpoint is carried as the Intent data URI rather than as an extra.
		intent.setData(Uri.parse(mUrl));
		intent.putExtra(KEY_UA, mUserAgent);
		intent.putExtra(KEY_DB_SHARED_ID, mDBSharedId);
		intent.putExtra(KEY_DB_SMALL_PATH, mDBSmallPath);
		intent.putExtra(KEY_DB_MIDEUM_PATH, mDBMediumPath);

		intent.putExtra("minenia_id", mMineniaId);
		intent.putExtra("theme_id", mThemeId);
		intent.putExtra("token", mToken);
		// Owner, book, chip type, share type and both thumbnail kinds are fixed by CruiseConfig
		// and cannot be set per call.
		intent.putExtra(F_CRUISE_MINENIA_ID, CruiseConfig.CRUISE_MINENIA_ID );
		intent.putExtra(F_CRUISE_BOOK_ID, CruiseConfig.CRUISE_BOOK_ID);
		intent.putExtra(F_CHIP_TYPE, CruiseConfig.CHIP_TYPE);
		intent.putExtra(F_SHARE_TYPE, CruiseConfig.SHARE_TYPE);
		intent.putExtra(F_COMMENT, mComment);
		intent.putExtra(F_MARKING_DATE, mMarkingDate);
		intent.putExtra(F_THUMBNAIL1_TYPE, CruiseConfig.THUMBNAIL_S);
		intent.putExtra(F_THUMBNAIL2_TYPE, CruiseConfig.THUMBNAIL_M);
		// The time difference is always +0:00, the same UTC marker that ApiCruiseList sends.
		intent.putExtra(F_TIMEZONE, "+0:00");
		intent.putExtra(F_LATITUDE, mLatitude);
		intent.putExtra(F_LONGITUDE, mLongitude);
		intent.putExtra(F_PHOTO, mPhotoFile);
		intent.putExtra(F_SEND_DATE, mSendDate);
		
		// startService returns at once; nothing about the upload's success or failure is reported
		// back to this object.
		mContext.startService(intent);
	}
}
