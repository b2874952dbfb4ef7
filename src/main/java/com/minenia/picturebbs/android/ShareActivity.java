/*
 * Lets the user prepare one picture for sharing, adjust its date, time and comment, then saves it
 * locally through a loader and sends it to the server as a new share or as an edit of an existing
 * one. A picture arrives in one of four ways: an ACTION_SEND intent (handled by receiveIntent),
 * intent extras, saved instance state, or onNewIntent. Each of these ends in loadParam, which
 * fills the fields and checks that the chosen mode has what it needs. The share and save buttons
 * call sharePicture, which restarts the local-save loader, and onLoadFinished turns the loader's
 * result into an error overlay, an ApiEditChip call or an ApiCruiseShare upload. The delete button
 * marks the stored record as waiting for deletion, calls ApiCruiseDelete, and removes the record
 * when the server accepts. mDateTaken, mComment, mMode and mScope are shared by all of these
 * steps.
 */
package com.minenia.picturebbs.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minenia.lib.ApiEditChip;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.base.MediaUtils326;
import com.evrofen.lib.datetimepicker.date.DatePickerDialog;
import com.evrofen.lib.datetimepicker.time.RadialPickerLayout;
import com.evrofen.lib.datetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as its own loader callback for the local save and as the listener for both picker
 * dialogs, so picked values go straight into mCal and mDateTaken.
 */
public class ShareActivity extends Activity
	implements
		LoaderManager.LoaderCallbacks<Bundle>,
		DatePickerDialog.OnDateSetListener,
	    TimePickerDialog.OnTimeSetListener
{
    /**
     * Fragment tags used when showing the date and time picker dialogs.
     */
    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";

	/**
	 * Broadcast with no extras, only after receiveIntent has loaded a shared picture successfully.
	 */
	static final String ACTION_EXIST_CHECK = "com.minenia.picturebbs.android.ACTION_EXIST_CHECK";

/* BUNDLE  KEY */
	static final String TAG_PICTURE_PATH = "PICTURE_PATH";
	/**
	 * When this path is non-empty, onCreate builds the thumbnail from it before trying mPath or
	 * MediaStore.
	 */
	static final String TAG_SMALL_PATH = "SMALL_PATH";

	/**
	 * A value of 0 means the id is absent: loadParam rejects MODE_EDIT with a share id of 0, and
	 * the static deletePicture skips the server call when the chip id is 0 or less.
	 */
	static final String TAG_SHARE_ID = "SHARE_ID";
	static final String TAG_CRUISE_CHIP_ID = "CRUISE_CHIP_ID";
	static final String TAG_MY_CHIP_ID = "MY_CHIP_ID";
	static final String KEY_QUERY_STRING = "QUERY_STRING";
	static final String KEY_ORG_LOCATION = "ORG_LOCATION";
	/**
	 * Key of the bundle placed in the result intent after an edit succeeds.
	 */
	static final String KEY_SHARED_DATA = "sharedData";

	/**
	 * loadParam falls back to MODE_CAMERA when this key is missing.
	 */
	static final String KEY_MODE = "MODE";
	/**
	 * Each mode sets which field loadParam requires: gallery needs mGalleryId, camera and external
	 * app need mPath, and edit needs mShareId.
	 */
	static final int MODE_GALLERY = 0;
	static final int MODE_CAMERA = 1;
	static final int MODE_EDIT = 2;
	static final int MODE_EXAPP = 3;

	/**
	 * The one loader id that is initialised, restarted and destroyed here.
	 */
	static final int LOADER_SHARE_LOCAL_SAVER = 1;
	static final int LOADER_MAP_ADDRESS = 4;
	static final int LOADER_ADDRESS_LIST = 5;
	static final int REQ_MARK_ACTIVITY = 101;

	private CruiseApp app;
	private int mMode;
	/**
	 * MediaStore row id, used only for the fallback MediaStore thumbnail.
	 */
	private long mGalleryId;
	/**
	 * Rotation in degrees from the MediaStore ORIENTATION column; it is applied only to the
	 * MediaStore thumbnail.
	 */
	private int mOrientation;
	private long mShareId;
	private long mCruiseChipId;
	private long mMyChipId;
	/**
	 * Epoch milliseconds shown in the date and time fields; loadParam defaults it to now, and the
	 * picker callbacks replace it.
	 */
	private long mDateTaken;
	private String mPath;
	private String mSmallPath;
	/**
	 * Updated from the comment field only when sharePicture runs; before that it holds the loaded
	 * comment.
	 */
	private String mComment;



	private ImageView mThumbnail;
	private TextView txtEditDate;
	private TextView txtEditTime;

	private EditText edComment;
	private LocationOverlayLayout mOverlay;

	/**
	 * Holds the latitude and longitude in mCenterLat and mCenterLng; loadParam fills them,
	 * onSaveInstanceState saves them, and both server calls send them.
	 */
	private Scope mScope;

	private Button mBtnShare;
	private Button mBtnSave;

	/**
	 * Set to 0 for edits and to the current time for adds; it becomes the record's create date and
	 * is passed on to ApiCruiseShare.
	 */
	private long mSendDate;

	/**
	 * Set to true on each create and each new intent; the first time the date field gains focus,
	 * the flag is only cleared and the date picker stays closed.
	 */
	private boolean mFocusCancel;
	/**
	 * Seeded from mDateTaken in onCreate; both picker callbacks change this one Calendar, so a
	 * date pick keeps an earlier time pick and the reverse.
	 */
	private Calendar mCal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		ActionBar actBar = getActionBar();
		actBar.setIcon(R.drawable.acb_close);
		actBar.setTitle(R.string.title_activity_share_view);
		actBar.setHomeButtonEnabled(true);

		//戻るボタンで結果コードがCANCELEDとなるため
		//起動と同時に結果コードをCANCELEDとする
		setResult(Activity.RESULT_CANCELED);

		Log.d("SHARE_ACTIVITY", "on CREATE");

		app = (CruiseApp) getApplication();

		mScope = new Scope();

		mFocusCancel = true;

		LoaderManager lm = getLoaderManager();
		// initLoader reattaches to an existing loader with this id, so a save started before a
		// rebuild can still report to onLoadFinished on this instance; otherwise it creates one
		// with null arguments.
		lm.initLoader(LOADER_SHARE_LOCAL_SAVER, null, this);

		mOverlay = (LocationOverlayLayout) findViewById(R.id.OverlayLayout);
		mOverlay.setLayer(this,
				(BaselayerLinearLayout)findViewById(R.id.loBaselayer),
				(LinearLayout)findViewById(R.id.loOverlay));

		boolean ck;
		// A fresh start reads the launching intent, while a restore reads the keys written by
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent == null) {
				ck = false;
			} else {
				if (Intent.ACTION_SEND.equals(intent.getAction())) {
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					ck = receiveIntent(intent);
				} else {
					ck = loadParam(intent.getExtras());
				}
			}

		} else {
			ck = loadParam(savedInstanceState);
		}

		// When the parameters fail to load, none of the views below are wired up and the activity
		// closes.
		if (!ck) {
			Log.d("Load Param False", "Finish");
			finish();

		} else {

			// Thumbnail sources in order: small path, full path, then the MediaStore mini
			// thumbnail by gallery id. A gallery share has both paths empty, so it reaches the
			// MediaStore branch.
			int smallpx = MediaUtils326.dpToPx(this, 64);
			Bitmap bmp;
			if(!mSmallPath.isEmpty()){
				bmp = MediaUtils326.fitLoadBitmap(mSmallPath, smallpx, smallpx, 1, false, false);

			}else if(!mPath.isEmpty()){
				bmp = MediaUtils326.fitLoadBitmap(mPath, smallpx, smallpx, 1, false, false);

			}else {
				bmp = MediaStore.Images.Thumbnails.getThumbnail(
						getContentResolver(), mGalleryId,
						MediaStore.Images.Thumbnails.MINI_KIND, null);
				// The bitmap is copied with a rotation matrix; for example, an orientation of 90
				// rotates it by 90 degrees, and an orientation of 0 leaves it as loaded.
				if (mOrientation != 0 && bmp != null) {
					Matrix matrix = new Matrix();
					matrix.postRotate(mOrientation);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
				}
			}

			mThumbnail = (ImageView) findViewById(R.id.imgSharedThumbnail);
			mThumbnail.setImageBitmap(bmp);

			TextView txtSubTitle = (TextView) findViewById(R.id.txtShareSubTitle);

			//コメント
			edComment = (EditText) findViewById(R.id.edComment);

			// The dialogs are created once with these starting values, and each click
			// re-initialises them from the current mDateTaken.
			mCal = Calendar.getInstance();
			mCal.setTimeInMillis(mDateTaken);

			final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
					this,
					mCal.get(Calendar.YEAR),
					mCal.get(Calendar.MONTH),
					mCal.get(Calendar.DAY_OF_MONTH));

			final TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
					this,
					mCal.get(Calendar.HOUR_OF_DAY),
					mCal.get(Calendar.MINUTE),
					true);

			/* DATE */
			CharSequence dateStr = FormatUtils326.strMatchDate(mDateTaken);
			txtEditDate = (TextView) findViewById(R.id.txtEditDate);
			txtEditDate.setText(dateStr);

			// Re-initialising on each click makes the dialog open on the latest picked date,
			// within the years 1800 to 2100.
			txtEditDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(mDateTaken);
					datePickerDialog.initialize(
							ShareActivity.this,
							cal.get(Calendar.YEAR),
							cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH));
					datePickerDialog.setYearRange(1800, 2100);
					datePickerDialog.show(getFragmentManager(),DATEPICKER_TAG);
				}
			});
			//日付選択ボタンにフォーカスが移った際に最初の一回は表示されないようにする
			txtEditDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					// Only a focus gain counts. The first gain after create or a new intent just
					// clears mFocusCancel, and later gains open the picker the same way a click
					// does.
					if (hasFocus) {
						if (!mFocusCancel) {
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(mDateTaken);
							datePickerDialog.initialize(
									ShareActivity.this,
									cal.get(Calendar.YEAR),
									cal.get(Calendar.MONTH),
									cal.get(Calendar.DAY_OF_MONTH));
							datePickerDialog.setYearRange(1800, 2100);
							datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);

						} else {
							mFocusCancel = false;
						}
					}
				};
			});


			/* TIME */
			CharSequence timeStr = FormatUtils326.strMatchTime(mDateTaken);
			txtEditTime = (TextView) findViewById(R.id.txtEditTime);
			txtEditTime.setText(timeStr);
			// The time dialog is reset to the current hour and minute before each showing.
			txtEditTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar calTime = Calendar.getInstance();
					calTime.setTimeInMillis(mDateTaken);
					timePickerDialog.setStartTime(
							calTime.get(Calendar.HOUR_OF_DAY),
							calTime.get(Calendar.MINUTE));
					timePickerDialog.show(getFragmentManager(), TIMEPICKER_TAG);
				}
			});

			// Unlike the date field, this field has no first-focus guard, so every focus gain
			// opens the time picker.
			txtEditTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						Calendar calTime = Calendar.getInstance();
						calTime.setTimeInMillis(mDateTaken);
						timePickerDialog.setStartTime(
								calTime.get(Calendar.HOUR_OF_DAY),
								calTime.get(Calendar.MINUTE));
						timePickerDialog.show(getFragmentManager(), TIMEPICKER_TAG);
					}
				};
			});

			edComment.setText(mComment);

			//コメント欄のフォーカスがはずれる時キーボードを閉じる
			edComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (!hasFocus) {
						InputMethodManager imm =
								(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

					}
				};
			});


			// Share passes the current mode, so gallery, camera and external-app pictures are
			// added as new shares, while save always passes MODE_EDIT.
			mBtnShare = (Button) findViewById(R.id.btnShare);
			mBtnShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sharePicture(mMode);
				}
			});

			mBtnSave = (Button) findViewById(R.id.btnShareSave);
			mBtnSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sharePicture(MODE_EDIT);
				}
			});

			Button btnCancel = (Button) findViewById(R.id.btnShareCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			// This instance delete always calls the server, whereas the static version calls it
			// only for a positive chip id.
			Button btnDelete = (Button) findViewById(R.id.btnShareDelete);
			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deletePicture(mShareId, mCruiseChipId);
				}
			});

			txtSubTitle.setText(R.string.subtitle_activity_share_view);
			txtSubTitle.setTextColor(Color.parseColor("#ff003399"));

			// Edit mode shows the loEdit layout; every other mode shows loAdd and puts focus on
			// the comment field.
			if (mMode == MODE_EDIT) {
				getActionBar().setTitle(R.string.title_activity_share_edit);
				findViewById(R.id.loAdd).setVisibility(View.GONE);
				findViewById(R.id.loEdit).setVisibility(View.VISIBLE);

			} else {

				getActionBar().setTitle(R.string.title_activity_share_view);
				findViewById(R.id.loAdd).setVisibility(View.VISIBLE);
				findViewById(R.id.loEdit).setVisibility(View.GONE);
				edComment.requestFocus();
			}

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		// The home icon is set to a close image in onCreate, so it closes the screen with the
		// current result code.
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.d("ShareActivity", "★onNewIntent");
		// Reset so that the rebuilt screen again ignores the first focus on the date field.
		mFocusCancel = true;

		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			if (!receiveIntent(intent)) {
				finish();
			}

		} else {

			Bundle bundle = intent.getExtras();

			// getIntent now returns the new intent; the rebuild below restores from
			// onSaveInstanceState, which saves the fields loadParam has just set.
			setIntent(intent);
			if (!loadParam(bundle)) {
				finish();
			}
		}

		// The screen is built again to show the new picture. The comment field keeps its text
		// over a rebuild, so it takes the new comment first.
		if (!isFinishing()) {
			edComment.setText(mComment);
			recreate();
		}
	}

	/**
	 * Takes the picture URI from EXTRA_STREAM and returns false when it is missing. If MediaStore
	 * has a row for the URI, the picture is loaded in gallery mode from that row's columns. If
	 * not, the URI is turned into a file path, EXIF location and GPS time are read, and the
	 * picture is loaded in external-app mode. Either way, the result is that of loadParam.
	 */
	private boolean receiveIntent(Intent intent) {

		Log.d("ShareActivity", "Receive Intent");
		boolean ret;

		Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri == null) {
			ret = false;

		} else {

			//パラメータ(Bundle)
			Bundle bundle;
			String[] projection;

			CharSequence txt = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);

			bundle = new Bundle();
			if (!TextUtils.isEmpty(txt)) {
				bundle.putString(getString(R.string.TAG_COMMENT), txt.toString());
			}

			Cursor c;

			projection = new String[] {
					MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN,
					MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
					MediaStore.Images.Media.ORIENTATION };
			c = MediaStore.Images.Media.query(getContentResolver(), uri, projection);

			// The column indexes 0 to 4 follow the order of the projection array.
			if (c != null && c.moveToFirst()) {
				bundle.putLong(getString(R.string.TAG_ID), c.getLong(0));
				bundle.putLong(getString(R.string.TAG_DATE_TAKEN), c.getLong(1));
				bundle.putDouble(getString(R.string.TAG_LATITUDE), c.getDouble(2));
				bundle.putDouble(getString(R.string.TAG_LONGITUDE), c.getDouble(3));
				bundle.putInt(getString(R.string.TAG_ROTATE), c.getInt(4));
				bundle.putInt(KEY_MODE, MODE_GALLERY);
				ret = loadParam(bundle);

			} else {
				String path = MediaUtils326.UriToPath(getApplicationContext(), uri);

				//EXIF
				bundle.putString(TAG_PICTURE_PATH, path);
				long exiftime = 0;
				try {
					ExifInterface exif = new ExifInterface(path);
					if (exif != null) {
						double[] latlng = new double[2];
						if (MediaUtils326.exifLatLng(exif, latlng)) {
							bundle.putDouble(getString(R.string.TAG_LATITUDE), latlng[0]);
							bundle.putDouble(getString(R.string.TAG_LONGITUDE), latlng[1]);
						}

						exiftime = MediaUtils326.exifGpsDateTime(exif);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The file's last-modified time is used when there is no EXIF GPS time or reading
				// EXIF failed. Because the key is always put, loadParam's default of now never
				// applies here, and a file that does not exist gives 0.
				if (exiftime == 0) {
					File f = new File(path);
					exiftime = f.lastModified();
				}
				bundle.putLong(getString(R.string.TAG_DATE_TAKEN), exiftime);

				bundle.putInt(KEY_MODE, MODE_EXAPP);
				ret = loadParam(bundle);

			}
			// The cursor is closed after both branches, because the EXIF branch also runs when the
			// query returned a cursor with no rows.
			if (c != null) {
				c.close();
			}

			Log.d("ShareActivity", "true");
			if (ret) {
				//ブロードキャスト
				sendBroadcast(new Intent(ACTION_EXIST_CHECK));
			}
		}
		return ret;
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Both buttons are enabled each time the screen resumes.
		setupExecButton(true);

	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Writes the same keys that loadParam reads, so a restored instance passes the same check
		// for its mode. mComment here does not include text typed after the last share.
		outState.putLong(getString(R.string.TAG_ID), mGalleryId);
		outState.putInt(getString(R.string.TAG_ROTATE), mOrientation);

		outState.putLong(TAG_SHARE_ID, mShareId);
		outState.putLong(TAG_CRUISE_CHIP_ID, mCruiseChipId);
		outState.putLong(TAG_MY_CHIP_ID, mMyChipId);

		outState.putString(TAG_PICTURE_PATH, mPath);
		outState.putString(TAG_SMALL_PATH, mSmallPath);

		outState.putLong(getString(R.string.TAG_DATE_TAKEN),  mDateTaken);
		outState.putDouble(getString(R.string.TAG_LATITUDE), mScope.mCenterLat);
		outState.putDouble(getString(R.string.TAG_LONGITUDE), mScope.mCenterLng);
		outState.putString(getString(R.string.TAG_COMMENT), mComment);
		outState.putInt(KEY_MODE, mMode);
	}

	/**
	 * Every field is overwritten from the bundle, with defaults of 0, an empty string, now, or
	 * MODE_CAMERA; the fields stay overwritten even when the method then returns false. It returns
	 * false for a null bundle, an unknown mode, or a missing required value. For example,
	 * MODE_EDIT with SHARE_ID 0 returns false.
	 */
	private boolean loadParam(Bundle bundle) {


		boolean ret = false;

		if (bundle != null) {

			mGalleryId = bundle.getLong(getString(R.string.TAG_ID), 0);
			mOrientation = bundle.getInt(getString(R.string.TAG_ROTATE), 0);

			mShareId = bundle.getLong(TAG_SHARE_ID, 0);
			mCruiseChipId = bundle.getLong(TAG_CRUISE_CHIP_ID, 0);
			mMyChipId = bundle.getLong(TAG_MY_CHIP_ID, 0);

			mPath = bundle.getString(TAG_PICTURE_PATH, "");
			mSmallPath = bundle.getString(TAG_SMALL_PATH, "");

			mDateTaken = bundle.getLong(getString(R.string.TAG_DATE_TAKEN),
										System.currentTimeMillis());
			mScope.mCenterLat = bundle.getDouble(getString(R.string.TAG_LATITUDE), 0);
			mScope.mCenterLng = bundle.getDouble(getString(R.string.TAG_LONGITUDE), 0);
			mComment = bundle.getString(getString(R.string.TAG_COMMENT), "");

			mMode = bundle.getInt(KEY_MODE, MODE_CAMERA);
			switch (mMode) {
			case MODE_GALLERY:
				Log.d("loadParam mGalleryId", mGalleryId);
				if (mGalleryId == 0) {
					return ret;
				}
				break;

			case MODE_CAMERA:
				Log.d("loadParam mPath", mPath);
				if (TextUtils.isEmpty(mPath)) {
					return ret;
				}
				break;

			case MODE_EDIT:
				Log.d("loadParam mShareId", mShareId);
				if (mShareId == 0) {
					return ret;
				}
				break;

			case MODE_EXAPP:
				if (TextUtils.isEmpty(mPath)) {
					return ret;
				}
				break;

			default:
				Log.d("loadParam", "default false");
				return ret;

			}
			Log.d("loadParam", "TRUE");
			ret = true;

		}

		return ret;

	}

	private void setupExecButton(boolean ena) {
		mBtnShare.setEnabled(ena);
		mBtnSave.setEnabled(ena);
	}

	/**
	 * Shows a progress overlay that stays on screen, packs the current fields into one SharedData
	 * record, and hands it to the local-save loader. The outcome arrives in onLoadFinished.
	 */
	private void sharePicture(final int mode) {

		mOverlay.clear().setType(OverlayLayout.MY_PROGRESS_CIRCLE)
		.setTitle(getString(R.string.title_wait_share_local_save))
		.setMessage(getString(R.string.msg_wait_share_local_save))
		.setKeepOnScreen(true)
		.show();


		//共有データ
		SharedData sd = new SharedData();
		sd.mId = mShareId;
		sd.mGalleryId = mGalleryId;
		sd.mDevSrcPath = mPath;
		sd.mLatitude = mScope.mCenterLat;
		sd.mLongitude = mScope.mCenterLng;
		sd.mMarkDate = mDateTaken;

		mComment = edComment.getText().toString();
		sd.mComment = mComment;

		// Edits get a send date of 0 and an edit-waiting status; adds get the current time and an
		// add-waiting status.
		if (mode == MODE_EDIT) {
			mSendDate = 0;
			sd.mUpStatus = SharedData.UPSTATUS_WAITING_EDIT;

		} else {
			mSendDate = System.currentTimeMillis();
			sd.mUpStatus = SharedData.UPSTATUS_WAITING_ADD;
		}
		sd.mCreateDate = mSendDate;

		String savePath = app.appPictDir.getPath();

		List<SharedData> list = new ArrayList<SharedData>();
		list.add(sd);

		Bundle bundle = new Bundle();
		bundle.putInt("mode", mode);
		bundle.putString("savepath", savePath);
		bundle.putParcelableArrayList("sharelist", (ArrayList<SharedData>) list);

		// restartLoader replaces the loader so that it receives these new arguments, and forceLoad
		// starts the work.
		getLoaderManager().restartLoader(LOADER_SHARE_LOCAL_SAVER, bundle, this).forceLoad();

	}

	/**
	 * The record is marked as waiting for deletion before the request goes out. On success it is
	 * deleted, the token is saved, and the main screen opens at the my-shared page. Error -501
	 * takes the same path, except that its code is saved with the token. Any other error marks the
	 * record as a failed deletion, shows the message, and leaves this screen open.
	 */
	private void deletePicture(final long shareId, final long cruiseChipId) {

		Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
		ContentValues values = new ContentValues();
		values.put("up_status", Integer.valueOf(SharedData.UPSTATUS_WAITING_DEL));
		getContentResolver().update(uri, values, null, null);

		ApiCruiseDelete apiDelete = new ApiCruiseDelete(getApplicationContext(), CruiseConfig.DEV_FLAG) {

			@Override
			protected void ResultOK(String token) {

				Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
				getContentResolver().delete(uri, null, null);

				setResult(RESULT_OK);
				//TOKEN
				app.saveToken(token, 0);

				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.putExtra(MainActivity.KEY_MAIN_PAGE, MainActivity.PAGE_MY_SHARED);
				startActivity(intent);

				finish();
			}

			@Override
			protected void ResultError(String token, int errCd, String errMsg) {

				app.saveToken(token, errCd);

				if (errCd == -501) {
					//未登録はOKとして対応する
					Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
					getContentResolver().delete(uri, null, null);

					setResult(RESULT_OK);

					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					intent.putExtra(MainActivity.KEY_MAIN_PAGE, MainActivity.PAGE_MY_SHARED);
					startActivity(intent);

					finish();

				} else {
					Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
					ContentValues values = new ContentValues();
					values.put("up_status", Integer.valueOf(SharedData.UPSTATUS_ERROR_DEL));
					getContentResolver().update(uri, values, null, null);

					Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
				}
			}
		};


		// The request is tagged with the chip id as a string.
		apiDelete.setParam(app.mineniaId, app.themeId, CruiseConfig.CRUISE_BOOK_ID, cruiseChipId)
		.exec(app.rqueue, app.token, String.valueOf(cruiseChipId));


	}

	/**
	 * Deletes without needing this activity. A positive chip id uses the same server flow with no
	 * navigation, while 0 or less just removes the local record.
	 */
	public static void deletePicture(final CruiseApp app,
			final ContentResolver cr,
			final long shareId, final long cruiseChipId) {

		if (cruiseChipId > 0) {
			Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
			ContentValues values = new ContentValues();
			values.put("up_status", Integer.valueOf(SharedData.UPSTATUS_WAITING_DEL));
			cr.update(uri, values, null, null);


			ApiCruiseDelete apiDelete = new ApiCruiseDelete(app.getApplicationContext(), CruiseConfig.DEV_FLAG) {

				@Override
				protected void ResultOK(String token) {

					Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
					cr.delete(uri, null, null);

					//TOKEN
					app.saveToken(token, 0);

				}

				@Override
				protected void ResultError(String token, int errCd, String errMsg) {

					app.saveToken(token, errCd);

					if (errCd == -501) {
						//未登録はOKとして対応する
						Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
						cr.delete(uri, null, null);


					} else {
						Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
						ContentValues values = new ContentValues();
						values.put("up_status", Integer.valueOf(SharedData.UPSTATUS_ERROR_DEL));
						cr.update(uri, values, null, null);


						Toast.makeText(app.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
					}
				}
			};


			apiDelete.setParam(app.mineniaId, app.themeId, CruiseConfig.CRUISE_BOOK_ID, cruiseChipId)
			.exec(app.rqueue, app.token, String.valueOf(cruiseChipId));

		} else {

			Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
			cr.delete(uri, null, null);

		}
	}


	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

		// Seconds and milliseconds are cleared. For example, picking 14:05 on a value of
		// 09:30:42.500 gives 14:05:00.000 on the same day.
		mCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCal.set(Calendar.MINUTE, minute);
		mCal.set(Calendar.SECOND, 0);
		mCal.set(Calendar.MILLISECOND, 0);
		mDateTaken =  mCal.getTimeInMillis();

		CharSequence timeStr = FormatUtils326.strMatchTime(mDateTaken);
		txtEditTime.setText(timeStr);

	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {

		// Calendar.set with year, month and day keeps the time of day; the month is zero-based,
		// matching the Calendar.MONTH value used to start the dialog.
		mCal.set(year, month, day);
		mDateTaken =  mCal.getTimeInMillis();

		CharSequence dateStr = FormatUtils326.strMatchDate(mDateTaken);
		txtEditDate.setText(dateStr);

	}

	@Override
	public Loader<Bundle> onCreateLoader(int id, Bundle args) {
		// args is null when the loader comes from initLoader in onCreate, and it is the share
		// bundle when it comes from sharePicture.
		return new ShareLocalSaver(this, args);
	}

	@Override
	public void onLoadFinished(Loader<Bundle> loader, Bundle data) {

		// A result is handled once: a recreated screen does not send it again.
		getLoaderManager().destroyLoader(LOADER_SHARE_LOCAL_SAVER);

		// With no result, the overlay shows an error, and pressing OK closes the screen as
		// cancelled.
		if (data == null) {
			mOverlay.setMessage(getString(R.string.msg_error_share_nodata))
			.setOKBtn(getString(android.R.string.ok))
			.setOkListener(new OverlayLayout.OverlayOkListener() {

				@Override
				public void onClickOkBtn(int screenId) {
					setResult(RESULT_CANCELED);
					finish();
				}
			})
			.show();

		} else {

			String errmsg = null;


			int mode = data.getInt("mode");
			int dataCount = data.getInt("size");
			int makeStatus = data.getInt("status");

			final SharedData sd = data.getParcelable("sharedata");
			final long shareId = sd.mId;
			final String srcPath = sd.mDevSrcPath;
			final String smallPath = sd.mDevThumbnailPath;
			final String mediumPath = sd.mDevMediumPath;

			Log.d("ShareActivity ShareLocalSaveCallbacks", "share Id:" + shareId);
			Log.d("ShareActivity ShareLocalSaveCallbacks", "src path:" + srcPath);
			Log.d("ShareActivity ShareLocalSaveCallbacks", "small path:" + smallPath);
			Log.d("ShareActivity ShareLocalSaveCallbacks", "medium path:" + mediumPath);



			// A share id of 0 gives the save error, but for a single record a status of 0 or less
			// then replaces it with a more specific message; for example, status -2 gives the
			// small-image out-of-memory text.
			if (shareId == 0) {
				errmsg = getString(R.string.msg_error_share_save);
			}

			//1レコードの処理の場合のみエラーコードを処理する
			if (dataCount == 1) {
				if (makeStatus <= 0) {
					switch (makeStatus) {
					case 0:
						errmsg = getString(R.string.error_create_path_null);
						break;

					case -1:
						errmsg = getString(R.string.error_create_medium_out_of_memory);
						break;

					case -2:
						errmsg = getString(R.string.error_create_small_out_of_memory);
						break;

					case -3:
						errmsg = getString(R.string.error_create_save);
						break;

					default:
						errmsg = "ERROR";
						break;
					}
				}
			}

			if (errmsg != null) {


				mOverlay.setMessage(errmsg)
				.setOKBtn(getString(android.R.string.ok))
				.setOkListener(new OverlayLayout.OverlayOkListener() {

					@Override
					public void onClickOkBtn(int screenId) {
						setResult(RESULT_CANCELED);
						finish();
					}
				})
				.show();

			} else if (mode == MODE_EDIT) {

				// On success, the record is marked done and its fields are returned to the caller.
				// The bundle keys are the same strings as TAG_SHARE_ID, TAG_CRUISE_CHIP_ID and
				// TAG_MY_CHIP_ID. On failure, the record is marked as a failed edit, and the
				// overlay's OK only hides the overlay, so the user stays on this screen.
				ApiEditChip apiEditChip = new ApiEditChip(getApplicationContext(), CruiseConfig.DEV_FLAG) {

					@Override
					protected void ResultOK(String token, long cruiseChipId) {

						//TOKEN
						app.saveToken(token, 0);

						Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
						ContentValues values = new ContentValues();
						values.put("up_status", Integer.valueOf(SharedData.UPSTATUS_DONE));
						getContentResolver().update(uri, values, null, null);

						Bundle args = new Bundle();
						args.putLong("SHARE_ID", sd.mId);
						args.putLong("CRUISE_CHIP_ID", sd.mCruiseChipId);

						args.putLong("MY_CHIP_ID", sd.mMyChipId);
						args.putLong("MARK_DATE", sd.mMarkDate);
						args.putDouble("LATITUDE", sd.mLatitude);
						args.putDouble("LONGITUDE", sd.mLongitude);
						args.putString("COMMENT", sd.mComment);

						args.putLong("VIEW_CNT", sd.mViewCount);
						args.putInt("SUTEKI_CNT", sd.mSutekiCount);

						Intent data = new Intent();
						data.putExtra(KEY_SHARED_DATA, args);
						setResult(RESULT_OK, data);
						Toast.makeText(getApplicationContext(),
								R.string.msg_share_thanks, Toast.LENGTH_SHORT).show();
						finish();
					}

					@Override
					protected void ResultError(String token, int errCd, String errMsg, long chipId) {

						Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
						ContentValues values = new ContentValues();
						values.put("up_status", Integer.valueOf(SharedData.UPSTATUS_ERROR_EDIT));
						getContentResolver().update(uri, values, null, null);

						//トークン
						app.saveToken(token, errCd);

						mOverlay.clear().setType(OverlayLayout.MY_PROGRESS_NONE)
						.setTitle(getString(R.string.title_error_share_communication))
						.setMessage(errMsg)
						.setKeepOnScreen(true)
						.setOKBtn(getString(android.R.string.ok))
						.setOkListener(new OverlayLayout.OverlayOkListener() {

							@Override
							public void onClickOkBtn(int screenId) {
								mOverlay.hide();
							}
						})
						.show();
					}
				};


				// Cancel drops every queued request carrying this chip-id tag and then closes the
				// screen as cancelled.
				final String rqTag = String.valueOf(mCruiseChipId);
				mOverlay.setTitle(getString(R.string.title_wait_share_edit))
				.setMessage(getString(R.string.msg_wait_share_edit))
				.setCancelBtn(getString(android.R.string.cancel))
				.setCancelListener(new OverlayLayout.OverlayCancelListener() {

					@Override
					public void onClickCancelBtn(int screenId) {
						app.rqueue.cancelAll(rqTag);
						setResult(RESULT_CANCELED);
						finish();
					}
				});



				apiEditChip.setParam(app.mineniaId, app.themeId,
						CruiseConfig.CRUISE_MINENIA_ID, CruiseConfig.CRUISE_BOOK_ID, mCruiseChipId)
						.setBasicParam(null, null, mComment, mDateTaken)
						.setOptionParam(mScope.mCenterLat, mScope.mCenterLng, -1, -1, -1, 0)
						.exec(app.rqueue, app.token, rqTag);

			} else {

				// The upload starts only when both generated image paths exist; if either is null,
				// this method does nothing further.
				if (smallPath != null && mediumPath != null) {

					new ApiCruiseShare(getApplicationContext(), CruiseConfig.USER_AGENT, CruiseConfig.DEV_FLAG)
							.setAuth(app.mineniaId, app.themeId, app.token)
							.setData(shareId, mDateTaken, mComment,
									mScope.mCenterLat, mScope.mCenterLng, mSendDate)
							.setFilePath(srcPath, smallPath, mediumPath)
							.execute();

					Toast.makeText(getApplicationContext(), R.string.msg_share_thanks, Toast.LENGTH_SHORT).show();

					// Gallery and external-app shares return to the caller, while camera shares
					// open the main screen at the my-shared page without finishing this one.
					if (mMode == MODE_GALLERY || mMode == MODE_EXAPP) {
						setResult(RESULT_OK);
						finish();

					} else {

						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						intent.putExtra(MainActivity.KEY_MAIN_PAGE, MainActivity.PAGE_MY_SHARED);
						startActivity(intent);
					}
				}

			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Bundle> loader) {

	}

}
