/*
 * Shows one picture full-screen and lets the user save it into the public Pictures folder.
 * onCreate reads its parameters from the launching Intent or from saved state. It then starts a
 * bitmap loader sized to the display, which prefers the full image over the medium one, and a
 * caller-specific updater loader. setUpDownload either configures the download button at once or
 * first asks the server for the picture's network paths through getNetPath, whose reply refreshes
 * the updater loader and then configures the button. A button click enqueues a DownloadManager
 * request, tracked both by a 100 ms timer posting to the main thread and by a completion broadcast
 * registered from onStart to onStop.
 */
package com.minenia.picturebbs.android;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minenia.lib.ApiGetChip;
import com.minenia.lib.ChipData;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.base.MediaUtils326;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the bitmap callbacks for LOADER_FIT_IMG, while DBUpdaterCallbacks serves
 * LOADER_SAVE_CHIP, so both loaders share one LoaderManager.
 */
public class FullPictureActivity extends Activity implements LoaderManager.LoaderCallbacks<Bitmap> {

    /**
     * Tags the getNetPath request in app.rqueue so that onStop can cancel it by tag.
     */
    static final String TAG_API = "FULLACT_GET_NET_PATH";

    /**
     * Distinct loader ids let initLoader and restartLoader tell the image loader from the updater
     * loader.
     */
    private static final int LOADER_FIT_IMG = 0 ;
    private static final int LOADER_SAVE_CHIP = 1 ;
    /**
     * Builds the updater that matches mCaller; with CALL_UNKNOWN it returns a null loader, and the
     * updater's results are ignored.
     */
    private final LoaderManager.LoaderCallbacks<Bundle>
            DBUpdaterCallbacks = new LoaderManager.LoaderCallbacks<Bundle>() {
        @Override
        public Loader<Bundle> onCreateLoader(int id, Bundle args) {
            Loader<Bundle> loader = null;
            // Reads mCaller, so loadParam must have filled it before the loaders are started.
            switch (mCaller) {
                case CALL_CRUISE:
                    loader = new PictureViewCruiseUpdater(FullPictureActivity.this, args);
                    break ;
                case CALL_SHARED:
                    loader = new PictureViewMySharedUpdater(FullPictureActivity.this, args);
                    break ;
                case CALL_SUTEKI:
                    loader = new PictureViewSutekiUpdater(FullPictureActivity.this, args);
                    break ;
                default:   //CALL_UNKNOWN
                    break ;
            }
            return loader;
        }
        @Override
        public void onLoadFinished(Loader<Bundle> loader, Bundle bundle) {}
        @Override
        public void onLoaderReset(Loader<Bundle> loader) {}
    };


    private CruiseApp app ;
    private FrameLayout mLoFrame ;
    private ImageView mImgFullView;
    private TextView mTxtMsg;
    private LinearLayout mLoTopBar ;
    private LinearLayout mLoBottomBar ;
    private ImageButton mIBtnClose ;
    private CheckBox mCkbZoom;
    private Button mBtnDownload;
    private TextView mTxtDownloadStatus ;
    private ProgressBar mPgbDownload ;

    /**
     * Caller codes, read from KEY_CALLER. They choose the updater and data class in getNetPath,
     * and CALL_SHARED alone keeps the download button when the status is DL_NG or DL_NX.
     */
    static final int CALL_UNKNOWN = 0 ;
    static final int CALL_SHARED = 1 ;
    static final int CALL_CRUISE = 2 ;
    static final int CALL_SUTEKI = 3 ;
    static final String KEY_CALLER = "CALLER" ;

    /**
     * Download status codes: DL_MED and DL_FULL offer the medium or full picture, DL_NG and DL_NX
     * share the default branch, and getNetPath switches to DL_NX when mStar is 2.
     */
    static final int DL_NX = -1 ;
    static final int DL_NG = 0;
    static final int DL_MED = 1;
    static final int DL_FULL = 2;
    static final String KEY_DL_STATUS = "DL_STATUS" ;

    /**
     * The same keys serve as Intent extras and as saved-state keys, so loadParam reads either
     * source alike.
     */
    static final String KEY_MSG = "MSG" ;
    static final String KEY_MED_IMG_PATH = "MED_IMG_PATH" ;
    static final String KEY_MED_NET_PATH = "MED_NET_PATH" ;
    static final String KEY_FULL_IMG_PATH = "FULL_IMG_PATH" ;
    static final String KEY_FULL_NET_PATH = "FULL_NET_PATH" ;

    static final String KEY_CRUISE_DB_ID = "CRUISE_ID" ;
    static final String KEY_CRUISE_CHIP_ID = "CRUISE_CHIP_ID" ;


    private String mMsg ;
    private int mCaller ;
    private int mDLStatus ;
    private String mMediumImgPath ;
    private String mMediumNetPath ;
    private String mFullImgPath ;
    private String mFullNetPath ;
    private long mCruiseDBId ;
    private long mCruiseChipId ;


    /**
     * True while the bars are on screen; a tap on the picture then closes the screen, otherwise it
     * brings the bars back.
     */
    private boolean mBarFlag ;
    /**
     * Id returned by enqueue, matched by both the receiver and checkDownloadStatus; it stays 0
     * until the first download is started.
     */
    private long mDownloadId;
    private DownloadManager mDLManager;
    BroadcastReceiver mReceiver;
    /**
     * Created per download click, so it is still null if no download was started.
     */
    private Timer mTimer;
    /**
     * Created on the main thread, so timer ticks run checkDownloadStatus there instead of on the
     * timer thread.
     */
    private Handler mHandler;
    /**
     * File name relative to the public Pictures folder; set by setUpDownloadButton, and null when
     * there is nothing to download.
     */
    private String mSavePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_picture);

        //Intentデータの取得
        Bundle b ;
        // A saved bundle wins over the Intent, because it carries any net paths and status already
        // changed by getNetPath.
        if (savedInstanceState == null) {
            b = getIntent().getExtras() ;
        } else {
            b = savedInstanceState ;
        }
        // Without a usable bundle, or with a chip id of 0 or below, the screen closes before any
        // view or loader is set up.
        if (!loadParam(b)) {
            finish() ;
        } else {

            //UIパーツの取得
            app = (CruiseApp) getApplication() ;
            mLoFrame = (FrameLayout) findViewById(R.id.loFullViewFrame);
            mImgFullView = (ImageView) findViewById(R.id.imgFullPict);
            mTxtMsg = (TextView) findViewById(R.id.txtFullViewMsg);
            mLoTopBar = (LinearLayout) findViewById(R.id.loFullViewTopBar);
            mLoBottomBar = (LinearLayout) findViewById(R.id.loFullViewBottomBar);
            mIBtnClose = (ImageButton) findViewById(R.id.ibtnFullViewClose);
            mCkbZoom = (CheckBox) findViewById(R.id.cbFullViewZoom);
            mBtnDownload = (Button) findViewById(R.id.btnDownload);
            mTxtDownloadStatus = (TextView) findViewById(R.id.txDownloadMsg);
            mPgbDownload = (ProgressBar) findViewById(R.id.pgbDownload);

            //イベントリスナーのセット
            mPgbDownload.setVisibility(View.INVISIBLE);
            mPgbDownload.setProgress(0);
            mTxtDownloadStatus.setText("");
            mTxtMsg.setText(mMsg) ;
            mBarFlag = true ;
            // The animators keep this duration and delay, so the first slide-away waits 700 ms;
            // barShow later resets the delay to 0.
            mLoTopBar.animate().setDuration(300).setStartDelay(700) ;
            mLoBottomBar.animate().setDuration(300).setStartDelay(700) ;
            mImgFullView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap with the bars visible closes the screen, so hiding the bars
                    // needs the zoom check box.
                    if (mBarFlag == true) {
                        finish();
                    } else {
                        barShow();
                    }
                }
            });

            mIBtnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            mCkbZoom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Checking crops the picture to fill the screen and hides the bars; unchecking
                    // only restores FIT_CENTER, and the bars stay hidden until the picture is
                    // tapped.
                    if (b == true) {
                        mImgFullView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        barHide();
                    } else {
                        mImgFullView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                }
            });

            mBtnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds the network URL set by setUpDownloadButton, so a null tag
                    // makes the click do nothing. Disabling the button stops a second enqueue;
                    // only a failure reported by the broadcast enables it again.
                    String fileUrl = (String) view.getTag() ;
                    if (fileUrl != null) {
                        view.setEnabled(false);
                        mDownloadId = downloadExcute(fileUrl, mSavePath, mMsg) ;
                    }
                }
            });


            //画像ロードの開始
            Point dispSize = new Point();
            Display disp = getWindowManager().getDefaultDisplay();
            disp.getSize(dispSize);

            Bundle lbundle = new Bundle() ;
            // For each of the local and network paths the full one wins over the medium one; if
            // both are empty the key is left out.
            if (!TextUtils.isEmpty(mFullImgPath)) {
                lbundle.putString("path", mFullImgPath) ;
            } else {
                if (!TextUtils.isEmpty(mMediumImgPath)) {
                    lbundle.putString("path", mMediumImgPath) ;
                }
            }
            if (!TextUtils.isEmpty(mFullNetPath)) {
                lbundle.putString("netpath", mFullNetPath) ;
            } else {
                if (!TextUtils.isEmpty(mMediumNetPath)) {
                    lbundle.putString("netpath", mMediumNetPath) ;
                }
            }
            lbundle.putInt("wpx", dispSize.x);
            lbundle.putInt("hpx", dispSize.y);

            LoaderManager lm = getLoaderManager();
            // After a configuration change initLoader reuses the existing loader instead of
            // calling onCreateLoader again.
            lm.initLoader(LOADER_FIT_IMG, lbundle, FullPictureActivity.this) ;
            // Starts with null arguments; getNetPath later replaces this loader with one that
            // carries the fetched data.
            lm.initLoader(LOADER_SAVE_CHIP, null, DBUpdaterCallbacks);

            //ダウンロードが必要かどうか
            setUpDownload() ;

            mDLManager= (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            mHandler = new Handler();

        }

    }

    /**
     * Copies every key into its field, with defaults CALL_UNKNOWN, DL_NG, -1 for both ids and an
     * empty message. It returns true only for a chip id above 0; for example, a bundle without
     * KEY_CRUISE_CHIP_ID gives -1 and the screen closes.
     */
    private boolean loadParam(Bundle b) {

        boolean lRtn = false ;

        if (b != null) {
            mCaller = b.getInt(KEY_CALLER, CALL_UNKNOWN) ;
            mDLStatus = b.getInt(KEY_DL_STATUS, DL_NG);
            mCruiseDBId = b.getLong(KEY_CRUISE_DB_ID, -1);
            mCruiseChipId = b.getLong(KEY_CRUISE_CHIP_ID, -1) ;

            mMsg = b.getString(KEY_MSG, "") ;

            mMediumImgPath = b.getString(KEY_MED_IMG_PATH, null) ;
            mMediumNetPath = b.getString(KEY_MED_NET_PATH, null);

            mFullImgPath = b.getString(KEY_FULL_IMG_PATH, null);
            mFullNetPath = b.getString(KEY_FULL_NET_PATH, null);

            if (mCruiseChipId > 0) {
                lRtn = true;
            }

        }

        return lRtn;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_CALLER, mCaller) ;
        outState.putInt(KEY_DL_STATUS, mDLStatus);
        outState.putLong(KEY_CRUISE_DB_ID, mCruiseDBId);
        outState.putLong(KEY_CRUISE_CHIP_ID, mCruiseChipId);

        outState.putString(KEY_MSG, mMsg);

        outState.putString(KEY_MED_IMG_PATH, mMediumImgPath);
        outState.putString(KEY_MED_NET_PATH, mMediumNetPath);

        outState.putString(KEY_FULL_IMG_PATH, mFullImgPath);
        outState.putString(KEY_FULL_NET_PATH, mFullNetPath);

    }

    @Override
    protected void onStart() {
        super.onStart() ;

        // A new receiver is registered on each start and removed in onStop, so completion
        // broadcasts arrive only while the screen is visible; the timer keeps polling until
        // onDestroy.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction() ;
                // Only this screen's own download: another screen's leaves mTimer unset here.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)
                        && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == mDownloadId) {
                    checkDownloadStatus(true) ;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter() ;
        intentFilter.addAction((DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(mReceiver, intentFilter);

    }


    @Override
    protected void onStop() {
        super.onStop() ;

        // Cancels any getNetPath request still queued under TAG_API.
        app.rqueue.cancelAll(TAG_API);

        unregisterReceiver(mReceiver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A download still polled stops being polled with the screen.
        if (mTimer != null) {
            mTimer.cancel();
        }

    }

    /**
     * Slides the top bar above the frame by its own height and the bottom bar to the frame's
     * height; for a 1920 px frame and 120 px bars that is y = -120 and y = 1920.
     */
    private void barHide() {
        mLoTopBar.animate().y(0 - mLoTopBar.getHeight()) ;
        mLoBottomBar.animate().y(mLoFrame.getHeight());

        mBarFlag = false ;
    }

    /**
     * Resets the delay so the bars reappear at once; the bottom bar's y is the frame height minus
     * its own height, e.g. 1920 - 120 = 1800.
     */
    private void barShow() {
        mLoTopBar.animate().setDuration(300).setStartDelay(0);
        mLoBottomBar.animate().setDuration(300).setStartDelay(0);
        mLoTopBar.animate().y(0);
        mLoBottomBar.animate().y(mLoFrame.getHeight() - mLoBottomBar.getHeight());
        mBarFlag = true ;
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // Only LOADER_FIT_IMG reaches this method, since the updater uses DBUpdaterCallbacks;
        // forceLoad starts the load right away.
        FitImageLoader loader = new FitImageLoader(this, args) ;
        loader.forceLoad();
        return loader;
    }
    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        mImgFullView.setImageBitmap(data);
    }
    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {}

    /**
     * A missing net path for DL_MED or DL_FULL is fetched first, and both getNetPath callbacks end
     * in setUpDownloadButton; every other case configures the button at once.
     */
    private void setUpDownload() {
        switch (mDLStatus) {
            case DL_MED:
                if (TextUtils.isEmpty(mMediumNetPath)) {
                    getNetPath(mCruiseDBId, mCruiseChipId);
                } else {
                    setUpDownloadButton() ;
                }
                break;
            case DL_FULL:
                if (TextUtils.isEmpty(mFullNetPath)) {
                    getNetPath(mCruiseDBId, mCruiseChipId);
                } else {
                    setUpDownloadButton() ;
                }
                break;
            default:  //DL_NG, DL_NX
                setUpDownloadButton() ;
                break;
        }
    }


    private void setUpDownloadButton() {
        // Clearing the path and tag first keeps a second call, after the fetch, from reusing stale
        // values.
        Log.d("FullPictureActivity setUpDounloadButton", mDLStatus) ;


        mSavePath = null ;
        mBtnDownload.setTag(null);
        switch (mDLStatus) {
            case DL_MED:
                if (!TextUtils.isEmpty(mMediumNetPath)) {
                    mSavePath = getSaveFileName(DL_MED, mMediumNetPath, mCruiseChipId);
                    mBtnDownload.setTag(mMediumNetPath);
                } else {
                    mBtnDownload.setVisibility(View.GONE);
                }
                break;
            case DL_FULL:
                if (!TextUtils.isEmpty(mFullNetPath)) {
                    mSavePath = getSaveFileName(DL_FULL, mFullNetPath, mCruiseChipId);
                    mBtnDownload.setTag(mFullNetPath);
                } else {
                    mBtnDownload.setVisibility(View.GONE);
                }
                break;
            default:  //DL_NG, DL_NX
                // For CALL_SHARED the full net path is used even when the status is DL_NG or
                // DL_NX.
                if (mCaller == CALL_SHARED) {
                    mSavePath = getSaveFileName(DL_FULL, mFullNetPath, mCruiseChipId);
                    mBtnDownload.setTag(mFullNetPath);
                } else {
                    mBtnDownload.setVisibility(View.GONE);
                }
                break;
        }

        // Shows the button again even if an earlier call hid it. The icon and text colour depend
        // on whether the file already exists under Pictures.
        if (mSavePath != null) {
            mBtnDownload.setVisibility(View.VISIBLE);
            File saveFile = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                    mSavePath);
            Log.d("FullPictureActivity File Path", saveFile.getPath()) ;
            if (saveFile.exists()) {
                mBtnDownload.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.acb_icon_download_exist, 0, 0, 0);
                mBtnDownload.setTextColor(this.getResources().getColorStateList(
                        R.drawable.btn_download_exist_textcolor_selector));
            } else {
                mBtnDownload.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.btn_download_icon_selector, 0, 0, 0);
                mBtnDownload.setTextColor(this.getResources().getColorStateList(
                        R.drawable.btn_download_textcolor_selector));
            }
        }
    }


    /**
     * Builds "PictureBoard/" + prefix + id + "." + suffix. With DL_FULL, chip 42 and suffix jpg,
     * it is the original prefix followed by "42.jpg". It returns null when the path yields no
     * suffix, which leaves mSavePath null. Naming by chip id lets the existence check find an
     * earlier download of the same picture.
     */
    private String getSaveFileName(int level, String path, long id) {
        String rName = null ;
        String suffix = MediaUtils326.getSuffix(path);
        if (!TextUtils.isEmpty(suffix)) {
            String prefix = (level == DL_FULL)
                    ? CruiseConfig.CRUISE_ORG_PREFIX
                    : CruiseConfig.CRUISE_MEDIUM_PREFIX;
            StringBuilder sb = new StringBuilder() ;
            sb.append("PictureBoard").append(File.separator).append(prefix)
            .append(id).append(".").append(suffix) ;
            rName = sb.toString() ;
        }
        return rName ;
    }

    /**
     * The request runs asynchronously; both callbacks save the returned token and end by
     * configuring the download button. dbId is final because the callback uses it.
     */
    private void getNetPath(final long dbId, long chipId) {

        Log.d("FullPictureActivity getNetPath", chipId) ;
        ApiGetChip api = new ApiGetChip(this.getApplicationContext(), CruiseConfig.DEV_FLAG) {
            @Override
            protected void ResultOK(String token, ChipData data) {
                app.saveToken(token, 0);

                // Reads the medium and original network paths from the thumbnail data, replacing
                // whatever the Intent supplied.
                mMediumNetPath = JSONUtils326.getString(data.mThumbnail, CruiseConfig.THUMBNAIL_M) ;
                mFullNetPath = JSONUtils326.getString(data.mThumbnail, CruiseConfig.PICT_ORIGINAL) ;
                Bundle b = new Bundle() ;
                // Fills the data class matching the caller with the fetched fields; CALL_UNKNOWN
                // leaves the bundle empty.
                switch (mCaller) {
                    case CALL_CRUISE:
                        CruiseData cLoaderParam = new CruiseData();
                        cLoaderParam.mId = dbId ;
                        cLoaderParam.mCruiseChipId = data.mChipId ;
                        cLoaderParam.mMarkDate = data.mMarkingDate ;
                        cLoaderParam.mComment = data.mDetail ;
                        cLoaderParam.mNetThumbnailPath = JSONUtils326.getString(data.mThumbnail, CruiseConfig.THUMBNAIL_S) ;
                        cLoaderParam.mNetMediumPath = mMediumNetPath;
                        cLoaderParam.mNetSrcPath = mFullNetPath;
                        cLoaderParam.mLatitude = data.mLatitude ;
                        cLoaderParam.mLongitude = data.mLongitude;
                        cLoaderParam.mSutekiCount = data.mSutekiCount;
                        cLoaderParam.mSutekiMyId = data.mSutekiMyFlag ;
                        cLoaderParam.mViewCount = data.mViewCount ;
                        cLoaderParam.mCreateDate = data.mCreateDate ;
                        cLoaderParam.mUpdate = data.mUpdate ;
                        cLoaderParam.mStar = data.mStar;
                        b.putParcelable("cruisedata", cLoaderParam) ;
                        break ;
                    case CALL_SHARED:
                        SharedData sdLoaderParam = new SharedData();
                        sdLoaderParam.mId = dbId ;
                        sdLoaderParam.mCruiseChipId = data.mChipId ;
                        sdLoaderParam.mMarkDate = data.mMarkingDate ;
                        sdLoaderParam.mComment = data.mDetail ;
                        sdLoaderParam.mNetThumbnailPath = JSONUtils326.getString(data.mThumbnail, CruiseConfig.THUMBNAIL_S) ;
                        sdLoaderParam.mNetMediumPath = mMediumNetPath;
                        sdLoaderParam.mNetSrcPath = mFullNetPath;
                        sdLoaderParam.mLatitude = data.mLatitude ;
                        sdLoaderParam.mLongitude = data.mLongitude;
                        sdLoaderParam.mSutekiCount = data.mSutekiCount;
                        sdLoaderParam.mSutekiMyId = data.mSutekiMyFlag ;
                        sdLoaderParam.mViewCount = data.mViewCount ;
                        sdLoaderParam.mCreateDate = data.mCreateDate ;
                        sdLoaderParam.mUpdate = data.mUpdate ;
                        sdLoaderParam.mStar = data.mStar ;
                        // The updater writes the device paths too: keep the post's local files, and
                        // give it the folder to fetch a missing thumbnail into.
                        sdLoaderParam.mDevSrcPath = mFullImgPath;
                        sdLoaderParam.mDevMediumPath = mMediumImgPath;
                        b.putString("savepath", app.appPictDir.getPath());
                        b.putParcelable("sharedata", sdLoaderParam) ;
                        break ;
                    case CALL_SUTEKI:
                        SutekiData skLoaderParam = new SutekiData();
                        skLoaderParam.mId = dbId ;
                        skLoaderParam.mCruiseChipId = data.mChipId ;
                        skLoaderParam.mMarkDate = data.mMarkingDate ;
                        skLoaderParam.mComment = data.mDetail ;
                        skLoaderParam.mNetThumbnailPath = JSONUtils326.getString(data.mThumbnail, CruiseConfig.THUMBNAIL_S) ;
                        skLoaderParam.mNetMediumPath = mMediumNetPath;
                        skLoaderParam.mNetSrcPath = mFullNetPath;
                        skLoaderParam.mLatitude = data.mLatitude ;
                        skLoaderParam.mLongitude = data.mLongitude;
                        skLoaderParam.mSutekiCount = data.mSutekiCount;
                        skLoaderParam.mSutekiMyId = data.mSutekiMyFlag ;
                        skLoaderParam.mViewCount = data.mViewCount ;
                        skLoaderParam.mCreateDate = data.mCreateDate ;
                        skLoaderParam.mUpdate = data.mUpdate ;
                        skLoaderParam.mStar = data.mStar;
                        b.putParcelable("sutekidata", skLoaderParam) ;
                        break ;
                    default:
                        break ;
                }

                // Replaces the updater created in onCreate with one built from this bundle and
                // starts it at once.
                FullPictureActivity.this.getLoaderManager().restartLoader(LOADER_SAVE_CHIP, b, DBUpdaterCallbacks).forceLoad() ;
                // With DL_NX the default branch of setUpDownloadButton hides the button for every
                // caller except CALL_SHARED.
                if (data.mStar == 2) {
                    mDLStatus = DL_NX ;
                }
                setUpDownloadButton() ;

            }

            @Override
            protected void ResultError(String token, int errCd, String errMsg) {
                // Passes the error code to saveToken instead of 0, then configures the button from
                // the unchanged fields, which hides it when the needed net path is still empty.
                app.saveToken(token, errCd);
                setUpDownloadButton() ;
            }
        };
        api.setParam(app.mineniaId, app.themeId, CruiseConfig.CRUISE_MINENIA_ID
                , CruiseConfig.CRUISE_BOOK_ID, chipId, null).exec(app.rqueue, app.token, TAG_API);


    }

    /**
     * Shows the status text and progress bar, then enqueues a request saving into the public
     * Pictures folder under savePath, allowed over mobile or Wi-Fi. The title is the file name
     * taken from savePath and the description is the message. Polling then starts every 100 ms;
     * because ticks are posted to the main thread, they run only after the click handler has
     * stored the returned id.
     */
    private long downloadExcute(String netPath, String savePath, String detail) {
        long rtn = -1 ;
        mTxtDownloadStatus.setText(R.string.notify_text_downloading);
        mPgbDownload.setVisibility(View.VISIBLE);

        Uri fileUri = Uri.parse(netPath) ;
        String fileName = MediaUtils326.getFileName(savePath) ;
        DownloadManager.Request request = new DownloadManager.Request(fileUri) ;
        request.setTitle(fileName)
                .setDescription(detail)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, savePath)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        rtn = mDLManager.enqueue(request);

        mTimer = new Timer() ;
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkDownloadStatus(false);
                    }
                });
            }
        }, 100,100);

        return rtn ;
    }

    /**
     * end is false for timer ticks and true for the completion broadcast. Only the broadcast
     * registers the finished file and re-enables the button after a failure, while either path
     * cancels the timer on success, on failure or on a missing row.
     */
    private void checkDownloadStatus(Boolean end) {

        Cursor c = mDLManager.query(new DownloadManager.Query().setFilterById(mDownloadId));
        if (c != null && c.moveToFirst()) {
            int stat = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (stat) {
                case DownloadManager.STATUS_RUNNING:
                    long dlSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long allSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // Multiplying before dividing keeps the percentage exact in long arithmetic;
                    // 3,000,000 of 6,000,000 bytes gives 100 * 3000000 / 6000000 = 50.
                    mPgbDownload.setProgress((int)(100 * dlSize / allSize));
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    mTimer.cancel();
                    mTxtDownloadStatus.setText(R.string.notify_text_downloaded);
                    mPgbDownload.setProgress(mPgbDownload.getMax());
                    if (end == true) {
                        // Registers the finished file, marked scannable and with a notification
                        // shown, using the title, description, media type and size from the same
                        // row.
                        mDLManager.addCompletedDownload(
                                c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)),
                                c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)),
                                true,
                                c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)),
                                // The local URI (file:///...) names the file by its path.
                                Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath(),
                                c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                                true
                        );
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    mTimer.cancel();
                    mTxtDownloadStatus.setText(R.string.notify_text_download_fail);
                    mPgbDownload.setVisibility(View.INVISIBLE);
                    if (end == true) {
                        mBtnDownload.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // A missing row is treated like a failed download.
            mTimer.cancel();
            mTxtDownloadStatus.setText(R.string.notify_text_download_fail);
            mPgbDownload.setVisibility(View.INVISIBLE);
            if (end == true) {
                mBtnDownload.setEnabled(true);
            }
        }
        // The cursor is closed on every path once the status has been read.
        if (c != null) {
            c.close();
        }
    }

}
