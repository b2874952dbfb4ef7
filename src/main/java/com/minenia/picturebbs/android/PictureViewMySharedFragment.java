/*
 * Shows one of the user's own shared pictures as a page, with its date, comment, view and suteki
 * counts, medals and buttons. newInstance packs every value into the arguments bundle, and
 * onCreateView binds the views and calls viewupdate, which copies the arguments into the fields
 * and fills the views. Dimming and click handlers are set only when the share id is not negative.
 * The suteki toggle calls changeSuteki, whose API result restarts a loader, and the loader's
 * finish re-enables the button and redraws the medals. The host activity must implement
 * PictureViewMySharedFragmentListener, since onAttach casts it.
 */
package com.minenia.picturebbs.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.minenia.lib.ApiSuteki;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.Log;

public class PictureViewMySharedFragment extends Fragment {

    /**
     * Tag passed to exec with each suteki request made by changeSuteki.
     */
    private static final String TAG_API_SUTEKI = "suteki";

    /**
     * The same id is used by initLoader and restartLoader, so a restart replaces the loader set up
     * in onActivityCreated instead of adding a second one.
     */
    private static final int LOADER_SUTEKI = 3;

    /**
     * Argument keys: newInstance writes them, viewupdate reads them, and ResultOK rewrites the two
     * suteki keys.
     */
    static final String KEY_SHARE_ID = "SHARE_ID";
    static final String KEY_CRUISE_CHIP_ID = "CRUISE_CHIP_ID";
    static final String KEY_MY_CHIP_ID = "MY_CHIP_ID";
    static final String KEY_UP_STATUS = "UP_STATUS";
    static final String KEY_MARK_DATE = "MARK_DATE";
    static final String KEY_COMMENT = "COMMENT";
    static final String KEY_DEV_MED_PATH = "DEV_MED_PATH";
    static final String KEY_DEV_SRC_PATH = "DEV_SRC_PATH";
    static final String KEY_NET_MED_PATH = "NET_MED_PATH";
    static final String KEY_NET_SRC_PATH = "NET_SRC_PATH";
    static final String KEY_VIEW_CNT = "VIEW_CNT";
    static final String KEY_SUTEKI_CNT = "SUTEKI_CNT";
    static final String KEY_SUTEKI_MY_ID = "SUTEKI_MY_ID";
    static final String KEY_LATITUDE = "LATITUDE";
    static final String KEY_LONGITUDE = "LONGITUDE";
    static final String KEY_DEV_SMALL_PATH = "DEV_SMALL_PATH";
    static final String KEY_STAR = "STAR";
    static final String KEY_ADDRESS = "ADDRESS";

    /**
     * A value of -1 means there is no share; onCreateView then hides the picture and registers no
     * click handlers.
     */
    long mShareId = -1;
    long mCruiseChipId;
    long mMyChipId;
    int mUpStatus;
    long mMarkDate;
    String mComment;
    String mDevMediumPath;
    String mDevSrcPath;
    String mNetMedPath;
    String mNetSrcPath;
    long mViewCount;
    int mSutekiCount;
    long mSutekiMyId;
    double mLatitude;
    double mLongitude;
    String mDevSmallPath;
    int mStar;

    private TextView txDateTime;
    private TextView txComment;
    private TextView txSutekiCnt;
    private TextView txViewCnt;
    private SquareImageView picView;
    private ImageView imgMedalGold;
    private ImageView imgMedalSilver;
    private ImageView imgMedalBronze;
    private ToggleButton btnSuteki;
    private Button btnIntentShare;

    private CruiseApp app;
    private ImageLoader mImageLoader;
    private PictureViewMySharedFragmentListener mListener;

    /**
     * The values go only into the arguments; the fields keep their defaults until viewupdate runs
     * in onCreateView.
     */
    public static PictureViewMySharedFragment newInstance(long shareId,
                                                          long cruiseChipId, long myChipId,
                                                          int upStatus, long markDate,
                                                          String comment,
                                                          String devMediumPath,
                                                          String devSrcPath,
                                                          String netMedPath,
                                                          String netSrcPath,
                                                          long viewCount, int sutekiCount, long sutekiMyId,
                                                          double latitude, double longitude, String devSmallPath,
                                                          int star, String address) {
        Log.d("MySharedFragment", "newInstance");
        PictureViewMySharedFragment pvf = new PictureViewMySharedFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_SHARE_ID, shareId);
        args.putLong(KEY_CRUISE_CHIP_ID, cruiseChipId);
        args.putLong(KEY_MY_CHIP_ID, myChipId);
        args.putInt(KEY_UP_STATUS, upStatus);
        args.putLong(KEY_MARK_DATE, markDate);
        args.putString(KEY_COMMENT, comment);
        args.putString(KEY_DEV_MED_PATH, devMediumPath);
        args.putString(KEY_DEV_SRC_PATH, devSrcPath);
        args.putString(KEY_NET_MED_PATH, netMedPath);
        args.putString(KEY_NET_SRC_PATH, netSrcPath);
        args.putLong(KEY_VIEW_CNT, viewCount);
        args.putInt(KEY_SUTEKI_CNT, sutekiCount);
        args.putLong(KEY_SUTEKI_MY_ID, sutekiMyId);
        args.putDouble(KEY_LATITUDE, latitude);
        args.putDouble(KEY_LONGITUDE, longitude);
        args.putString(KEY_DEV_SMALL_PATH, devSmallPath);
        args.putInt(KEY_STAR, star);
        args.putString(KEY_ADDRESS, address);


        pvf.setArguments(args);

        return pvf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MySharedFragment", "onCreateView");
        // The loader must be set before viewupdate, which may call displayImage on it.
        mImageLoader = ImageLoader.getInstance();

        View vFg = inflater.inflate(R.layout.fragment_myshared_picture_view, container, false);

        txDateTime = (TextView)vFg.findViewById(R.id.txDateTime);
        txComment = (TextView)vFg.findViewById(R.id.txComment);
        txSutekiCnt = (TextView)vFg.findViewById(R.id.txSutekiCounter);
        txViewCnt = (TextView)vFg.findViewById(R.id.txViewCounter);
        picView = (SquareImageView)vFg.findViewById(R.id.imgPreview);
        imgMedalGold = (ImageView)vFg.findViewById(R.id.imgGoldM);
        imgMedalSilver = (ImageView)vFg.findViewById(R.id.imgSilverM);
        imgMedalBronze = (ImageView)vFg.findViewById(R.id.imgBronzeM);
        btnSuteki = (ToggleButton)vFg.findViewById(R.id.btnSuteki);
        btnIntentShare = (Button)vFg.findViewById(R.id.btnIntentShare);

        // This has to run before the mShareId check below, because it is what sets mShareId and
        // mUpStatus from the arguments.
        viewupdate(getArguments());

        if (mShareId < 0) {
            picView.setVisibility(View.GONE);
        } else {
            picView.setVisibility(View.VISIBLE);
            // Pages in an error or waiting status are drawn at alpha 96 of 255; done, loading and
            // any other status are fully opaque.
            switch (mUpStatus) {
                case SharedData.UPSTATUS_ERROR_EDIT:
                case SharedData.UPSTATUS_ERROR_ADD:
                case SharedData.UPSTATUS_WAITING_ADD:
                case SharedData.UPSTATUS_WAITING_EDIT:
                    picView.setAlpha(96);
                    break;
                case SharedData.UPSTATUS_DONE:
                case SharedData.UPSTATUS_LOADING:
                    picView.setAlpha(255);
                    break;
                default:
                    picView.setAlpha(255);
                    break;
            }

            picView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A tap opens the full picture only for a finished upload; in any other status
                    // it does nothing.
                    if (mUpStatus == SharedData.UPSTATUS_DONE) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(FormatUtils326.strMatchLongDateTime(mMarkDate)).append("\n").append(mComment);
                        // A star value of 2 picks DL_NX and any other value picks DL_FULL; the
                        // message is the formatted date, a newline, then the comment.
                        int dlStatus = mStar == 2 ? FullPictureActivity.DL_NX : FullPictureActivity.DL_FULL;
                        // app is set in onAttach, which runs before the view exists.
                        Intent intent = new Intent(app.getApplicationContext(), FullPictureActivity.class);
                        intent.putExtra("CALLER", FullPictureActivity.CALL_SHARED);
                        intent.putExtra("DL_STATUS", dlStatus);
                        intent.putExtra("CRUISE_ID", mShareId);
                        intent.putExtra("CRUISE_CHIP_ID", mCruiseChipId);
                        intent.putExtra("FULL_IMG_PATH", mDevSrcPath);
                        intent.putExtra("MED_IMG_PATH", mDevMediumPath);
                        intent.putExtra("FULL_NET_PATH", mNetSrcPath);
                        intent.putExtra("MSG", sb.toString());

                        startActivity(intent);
                    }
                }
            });

            btnSuteki.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checked state is read after the toggle has flipped, so it is the state
                    // being requested; mSutekiMyId is the user's current suteki id.
                    changeSuteki(((ToggleButton) v).isChecked(), mSutekiMyId);
                }
            });

            btnIntentShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener the tap does nothing.
                    if (mListener != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(FormatUtils326.strMatchLongDateTime(mMarkDate)).append("\nby ");
                        sb.append(getString(R.string.app_name)).append(" ").append(getString(R.string.start_catch)).append("\n");
                        String description = sb.toString();
                        // The builder is emptied and reused for the link. For a chip id of 42 the
                        // link is GOOGLE_PLAY_URL followed by "&picturebbs=42".
                        sb.setLength(0);
                        sb.append(CruiseConfig.GOOGLE_PLAY_URL).append("&picturebbs=").append(mCruiseChipId);
                        String link = sb.toString();

                        mListener.onShareClick(mDevMediumPath, mNetMedPath, mComment, description, link);
                    }
                }
            });
        }

        return vFg;
    }

    /**
     * Copies a bundle into the fields and redraws every view, so it needs the views from
     * onCreateView to be bound. A bundle other than the arguments is merged into them, which needs
     * setArguments to have been called. A null bundle resets every field to the same defaults the
     * getters below use.
     */
    public void viewupdate(Bundle args) {
        // The arguments keep what the page shows, so a view built again (after a turn, say)
        // shows it too.
        if (args != null && args != getArguments()) {
            getArguments().putAll(args);
        }
        if (args != null) {
            // A missing share id gives -1, the value onCreateView treats as no share.
            mShareId = args.getLong(KEY_SHARE_ID, -1);
            mCruiseChipId = args.getLong(KEY_CRUISE_CHIP_ID, 0);
            mMyChipId = args.getLong(KEY_MY_CHIP_ID, 0);
            mUpStatus = args.getInt(KEY_UP_STATUS, 0);
            mMarkDate = args.getLong(KEY_MARK_DATE, 0);
            mComment = args.getString(KEY_COMMENT, "");
            mDevSmallPath = args.getString(KEY_DEV_SMALL_PATH, null);
            mDevMediumPath = args.getString(KEY_DEV_MED_PATH, null);
            mDevSrcPath = args.getString(KEY_DEV_SRC_PATH, null);
            mNetMedPath = args.getString(KEY_NET_MED_PATH, null);
            mNetSrcPath = args.getString(KEY_NET_SRC_PATH, null);
            mViewCount = args.getLong(KEY_VIEW_CNT, 0);
            mSutekiCount = args.getInt(KEY_SUTEKI_CNT, 0);
            mSutekiMyId = args.getLong(KEY_SUTEKI_MY_ID, 0);
            mLatitude = args.getDouble(KEY_LATITUDE, 0.0d);
            mLongitude = args.getDouble(KEY_LONGITUDE, 0.0d);
            mStar = args.getInt(KEY_STAR, 0);
        } else {
            mShareId = -1;
            mCruiseChipId = 0;
            mMyChipId = 0;
            mUpStatus = 0;
            mMarkDate = 0;
            mComment = "";
            mDevSmallPath = null;
            mDevMediumPath = null;
            mDevSrcPath = null;
            mNetMedPath = null;
            mNetSrcPath = null;
            mViewCount = 0;
            mSutekiCount = 0;
            mSutekiMyId = 0;
            mLatitude = 0.0d;
            mLongitude = 0.0d;
            mStar = 0;
        }

        // Error loading shows the error image and loading shows the loading image. Otherwise the
        // medium file is loaded from local storage; with no medium path, the previous image stays
        // in place.
        if (mUpStatus == SharedData.UPSTATUS_ERROR_LOADING) {
            picView.setImageResource(R.drawable.load_err);
        } else if (mUpStatus == SharedData.UPSTATUS_LOADING) {
            picView.setImageResource(R.drawable.loading_msg);
        } else if (!TextUtils.isEmpty(mDevMediumPath)) {
            mImageLoader.displayImage("file://" + mDevMediumPath, picView);
        }

        // Star 2 hides the share button; it is the same value that picks DL_NX for the full
        // picture.
        if (mStar == 2) {
            btnIntentShare.setVisibility(View.GONE);
        } else {
            btnIntentShare.setVisibility(View.VISIBLE);
        }

        txDateTime.setText(FormatUtils326.strMatchLongDateTime(mMarkDate));
        txComment.setText(mComment);
        txSutekiCnt.setText(String.valueOf(mSutekiCount));
        txViewCnt.setText(String.valueOf(mViewCount));
        // A suteki id of 0 or less means the user has not given suteki, so the toggle starts
        // unchecked.
        btnSuteki.setChecked(mSutekiMyId > 0);

        updateSuteki(mSutekiCount);
        // When DEV_FLAG is above 0 the title gets the chip id, for example "[42]". getActivity
        // must not be null here.
        if (CruiseConfig.DEV_FLAG > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.title_activity_shared_picture_view)).append(" [").append(mCruiseChipId).append("]");
            getActivity().getActionBar().setTitle(sb.toString());
        }

    }

    /**
     * Sets the count text and shows at most one medal. The limits are tested in the order bronze,
     * silver, gold, and the first one the count falls below decides. For example, a count at the
     * bronze limit but below the silver limit shows only bronze, and a count at or above the gold
     * limit shows only gold.
     */
    private void updateSuteki(int sutekiCount) {
        txSutekiCnt.setText(String.valueOf(sutekiCount));
        if (sutekiCount < CruiseConfig.MEDAL_BRONZE_LIMIT) {
            imgMedalGold.setVisibility(View.GONE);
            imgMedalSilver.setVisibility(View.GONE);
            imgMedalBronze.setVisibility(View.GONE);
        } else if (sutekiCount < CruiseConfig.MEDAL_SILVER_LIMIT) {
            imgMedalGold.setVisibility(View.GONE);
            imgMedalSilver.setVisibility(View.GONE);
            imgMedalBronze.setVisibility(View.VISIBLE);
        } else if (sutekiCount < CruiseConfig.MEDAL_GOLD_LIMIT) {
            imgMedalGold.setVisibility(View.GONE);
            imgMedalBronze.setVisibility(View.GONE);
            imgMedalSilver.setVisibility(View.VISIBLE);
        } else {
            imgMedalSilver.setVisibility(View.GONE);
            imgMedalBronze.setVisibility(View.GONE);
            imgMedalGold.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented by the host activity to share the picture with the texts that the share button
     * builds.
     */
    public interface PictureViewMySharedFragmentListener {
        public void onShareClick(String devMediumPath, String netMedPath, String comment, String description, String link);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("PictureViewCruiseFragment", "onAttach");
        app = (CruiseApp)activity.getApplication();
        // Throws ClassCastException if the activity does not implement the listener.
        mListener = (PictureViewMySharedFragmentListener)activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager lm = getLoaderManager();
        // If a loader with this id already exists, initLoader reuses it; otherwise onCreateLoader
        // is called with null arguments.
        lm.initLoader(LOADER_SUTEKI, null, sutekiLoaderCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MySharedFragment", "onResume");
    }

    /**
     * The button stays disabled until ResultError, onLoadFinished or onLoaderReset enables it
     * again, which blocks a second request while one is pending. suteki is the requested state and
     * sutekiId is the user's current id.
     */
    private void changeSuteki(final Boolean suteki, long sutekiId) {
        btnSuteki.setEnabled(false);
        btnSuteki.setBackgroundResource(R.drawable.suteki_anim);
        ApiSuteki apiSuteki = new ApiSuteki(app.getApplicationContext(), CruiseConfig.DEV_FLAG) {
            @Override
            protected void ResultOK(String token, long sutekiId, int sutekiSum, int maleSum, int femaleSum) {
                // A token saved on success has error code 0; ResultError saves the token with its
                // own code.
                app.saveToken(token, 0);
                // The new id and total are stored before the loader runs, because onLoadFinished
                // reads mSutekiCount rather than the loader result. The arguments keep them too,
                // so a rebuilt view shows them.
                mSutekiMyId = sutekiId;
                mSutekiCount = sutekiSum;
                getArguments().putLong(KEY_SUTEKI_MY_ID, sutekiId);
                getArguments().putInt(KEY_SUTEKI_CNT, sutekiSum);

                // The bundle gives the loader the chip id, new suteki id and new total.
                Bundle bundle = new Bundle();
                bundle.putLong("chipId", mCruiseChipId);
                bundle.putLong("sutekiId", sutekiId);
                bundle.putInt("sutekiCnt", sutekiSum);
                // getLoaderManager throws IllegalStateException when the fragment is not attached
                // to an activity; the exception is only printed.
                try {
                    getLoaderManager()
                            .restartLoader(LOADER_SUTEKI, bundle, sutekiLoaderCallback)
                            .forceLoad();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void ResultError(String token, int errCd, String errMsg) {
                // The button is restored and enabled before the toggle state is decided.
                btnSuteki.setBackgroundResource(R.drawable.btn_suteki_green_selector);
                btnSuteki.setEnabled(true);
                app.saveToken(token, errCd);

                // Error -703 while turning suteki on, or -701 while turning it off, is handled
                // quietly. The toggle is set to the requested state and no toast is shown. Any
                // other error turns the toggle back and shows the server message.
                if ((suteki && (errCd == -703)) || (!suteki && (errCd == -701))) {
                    btnSuteki.setChecked(suteki);
                } else {
                    btnSuteki.setChecked(!suteki);
                    Toast.makeText(app.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                }
            }};

        // setParam and setSuteki each return the request, so the call chains into exec on the
        // app's request queue, with the current token and TAG_API_SUTEKI.
        apiSuteki.setParam(app.mineniaId, app.themeId, CruiseConfig.CRUISE_MINENIA_ID, CruiseConfig.CRUISE_BOOK_ID, mCruiseChipId)
                .setSuteki(suteki, sutekiId)
                .exec(app.rqueue, app.token, TAG_API_SUTEKI);
    }

    private final LoaderManager.LoaderCallbacks<Bundle> sutekiLoaderCallback = new LoaderManager.LoaderCallbacks<Bundle>() {
        @Override
        public Loader<Bundle> onCreateLoader(int id, Bundle args) {
            // args is null for the loader from initLoader and holds chipId, sutekiId and sutekiCnt
            // for one from restartLoader.
            return new SutekiDbSaver(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
            // The button is enabled whatever the result; the count text turns black and the medals
            // update only when data is not null.
            btnSuteki.setBackgroundResource(R.drawable.btn_suteki_green_selector);
            btnSuteki.setEnabled(true);
            if (data != null) {
                txSutekiCnt.setTextColor(Color.parseColor("#ff000000"));
                updateSuteki(mSutekiCount);
            }
        }

        @Override
        public void onLoaderReset(Loader<Bundle> loader) {
            // btnSuteki is null if the loader is reset before any view was created.
            if (btnSuteki != null) {
                btnSuteki.setBackgroundResource(R.drawable.btn_suteki_green_selector);
                btnSuteki.setEnabled(true);
            }
        }
    };

}
