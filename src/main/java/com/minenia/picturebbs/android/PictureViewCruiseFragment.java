/*
 * Shows one cruise picture as a pager page. newInstance packs every value into the fragment
 * arguments, and onCreateView inflates the layout and calls viewupdate, which copies those
 * arguments into the m* fields and fills the views. onCreateView then wires the picture, suteki
 * and share buttons, but only when the cruise id is not negative. Toggling suteki calls the suteki
 * API; on success the new count and own suteki id go into both the fields and the arguments, and
 * the suteki loader is restarted with them. Its finish callback re-enables the button and redraws
 * the count and medal. onAttach must run first, because viewupdate and the click handlers use the
 * app object and the listener it stores.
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

import com.minenia.lib.ApiErrMsg;
import com.minenia.lib.ApiSuteki;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.Log;

public class PictureViewCruiseFragment extends Fragment {

	/**
	 * Argument keys. newInstance writes them and viewupdate reads them back, so each put and get
	 * must use the same key and type.
	 */
	static final String KEY_CRUISE_ID = "CRUISE_ID";
	static final String KEY_LASTUPDATE = "lastUpdate";
	static final String KEY_UPDATE = "UPDATE";
	static final String KEY_CREATE_DATE = "CREATE_DATE";
	static final String KEY_CRUISE_CHIP_ID = "CRUISE_CHIP_ID";
	static final String KEY_MARK_DATE = "MARK_DATE";
	static final String KEY_SHAREUSER_ID = "SHAREUSER_ID";
	static final String KEY_NET_SMALL_PATH = "NET_SMALL_PATH";
	static final String KEY_NET_MED_PATH = "NET_MED_PATH";
	static final String KEY_NET_SRC_PATH = "NET_SRC_PATH";
	static final String KEY_LATITUDE = "LATITUDE";
	static final String KEY_LONGITUDE = "LONGITUDE";
	static final String KEY_COMMENT = "COMMENT";
	static final String KEY_STAR = "STAR";
	static final String KEY_ADRESS = "ADDRESS";
	static final String KEY_VIEW_CNT = "VIEW_CNT";
	static final String KEY_SUTEKI_CNT = "SUTEKI_CNT";
	static final String KEY_SUTEKI_MYID = "SUTEKI_MYID";
	/**
	 * Loader id shared by initLoader in onActivityCreated and restartLoader in changeSuteki, so
	 * both reach the same sutekiLoaderCallback.
	 */
	private static final int LOADER_SUTEKI = 3;

	private static final String TAG_API_SUTEKI = "suteki";

	private PictureViewCruiseFragmentListener mListener;
	private CruiseApp app;

	/**
	 * -1 means no cruise row; onCreateView then hides the picture and attaches no click handlers.
	 */
	long 	mCruiseId = -1L;
	long 	mCruiseChipId;
	long 	mMarkDate;

	long 	mCreateDate;
	long 	mUpdate;
	/**
	 * Compared with mCreateDate in viewupdate to decide the new mark; the boxed Long is unboxed in
	 * that comparison.
	 */
	private Long mLastUpdate;

	double mLatitude;
	double mLongitude;

	String 	mNetSmallPath;
	String 	mNetMediumPath;
	String 	mNetSrcPath;
	
	String 	mComment;
	int 	mStar;				// 2:note
	String 	mShareUserId;

	long 	mViewCount;
	/**
	 * Total suteki count; it picks the medal in updateSuteki and the download status sent to
	 * FullPictureActivity.
	 */
	int 	mSutekiCount;
	/**
	 * Positive when the current user has given a suteki; viewupdate sets the toggle from it and
	 * changeSuteki sends it with the request.
	 */
	long 	mSutekiMyId;

 	// static data view
	private TextView txDateTime;
	private TextView txComment;
	private TextView txSutekiCnt;
	private TextView txViewCnt;
	private SquareNetworkImageView picView;
	private ImageView imgMedalGold;
	private ImageView imgMedalSilver;
	private ImageView imgMedalBronze;
	private ImageView imgNewMark;
	private ToggleButton btnSuteki;
	private Button btnIntentShare;
	
	/**
	 * Every value goes into the arguments Bundle, so a fragment rebuilt by the framework gets the
	 * same data back through getArguments.
	 */
	public static PictureViewCruiseFragment newInstance(long dbId,
                                                        long cruiseChipId,
                                                        long markDate,
                                                        String netSmallPath,
                                                        String netMediumPath,
                                                        String netSrcPath,
                                                        double latitude,
                                                        double longitude,
                                                        String comment,
                                                        long viewCount,
                                                        int sutekiCount,
                                                        long sutekiMyId,
                                                        long createDate,
                                                        long upDate,
                                                        long lastUpdate,
                                                        int star,
                                                        String address,
                                                        String shareUserId) {
		Log.d("PVCruiseFragment newInsance", cruiseChipId);
	    
		PictureViewCruiseFragment pvf = new PictureViewCruiseFragment();
	    Bundle args = new Bundle();
	    
	    args.putLong(KEY_CRUISE_ID, dbId);
	    args.putLong(KEY_CRUISE_CHIP_ID, cruiseChipId);
	    args.putLong(KEY_MARK_DATE, markDate);
	    args.putString(KEY_NET_SMALL_PATH, netSmallPath);
	    args.putString(KEY_NET_MED_PATH, netMediumPath);
	    args.putString(KEY_NET_SRC_PATH, netSrcPath);
	    args.putDouble(KEY_LATITUDE, latitude);
	    args.putDouble(KEY_LONGITUDE, longitude);
	    args.putString(KEY_COMMENT, comment);
	    args.putLong(KEY_VIEW_CNT, viewCount);
	    args.putInt(KEY_SUTEKI_CNT, sutekiCount);
	    args.putLong(KEY_SUTEKI_MYID, sutekiMyId);
	    args.putLong(KEY_CREATE_DATE, createDate);
	    args.putLong(KEY_UPDATE, upDate);
	    args.putLong(KEY_LASTUPDATE, lastUpdate);
	    args.putInt(KEY_STAR, star);
	    args.putString(KEY_ADRESS, address);
	    args.putString(KEY_SHAREUSER_ID, shareUserId);
	    	    
	    pvf.setArguments(args);

	    return pvf;
	}

	/**
	 * The framework needs a public no-argument constructor to rebuild the fragment; all state
	 * comes from the arguments instead.
	 */
	public PictureViewCruiseFragment() {
	   
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
               Bundle savedInstanceState) {
        
		View vFg = inflater.inflate(R.layout.fragment_cruise_picture_view, container, false);
		
		txDateTime = (TextView) vFg.findViewById(R.id.txDateTime);
		txComment = (TextView) vFg.findViewById(R.id.txComment);

		txSutekiCnt = (TextView) vFg.findViewById(R.id.txSutekiCounter);
		txViewCnt = (TextView) vFg.findViewById(R.id.txViewCounter);
		
		picView = (SquareNetworkImageView) vFg.findViewById(R.id.imgPreview);
		picView.setErrorImageResId(R.drawable.cruise_load_err);
		picView.setDefaultImageResId(R.drawable.cruise_loading_msg);

		imgMedalGold = (ImageView) vFg.findViewById(R.id.imgGoldM);
		imgMedalSilver = (ImageView) vFg.findViewById(R.id.imgSilverM);
		imgMedalBronze = (ImageView) vFg.findViewById(R.id.imgBronzeM);
		imgNewMark = (ImageView) vFg.findViewById(R.id.imgNewLabelM);

		btnSuteki = (ToggleButton) vFg.findViewById(R.id.btnSuteki);
		btnIntentShare = (Button) vFg.findViewById(R.id.btnIntentShare);

		// Runs before the checks below, because they read mCruiseId and the other fields that
		// viewupdate sets.
		viewupdate(getArguments());


		
		// A negative id, from a missing key or a stored -1, leaves the page display-only and hides
		// the picture even if viewupdate just showed it.
		if (mCruiseId < 0) {
			picView.setVisibility(View.GONE);
		} else {
			
			picView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					StringBuilder sbuf = new StringBuilder();
					sbuf.append(FormatUtils326.strMatchLongDateTime(mMarkDate)).append("\n").append(mComment);
					int dlStatus;
					// Star 2 gives DL_NX; otherwise a count below the bronze limit gives DL_NG and
					// any count at or above it gives DL_MED. For example, a count one below the
					// limit gives DL_NG, and a count equal to the limit gives DL_MED.
					if (mStar == 2) {
						dlStatus = FullPictureActivity.DL_NX;
					} else {
						if (mSutekiCount < CruiseConfig.MEDAL_BRONZE_LIMIT) {
							dlStatus = FullPictureActivity.DL_NG;
						} else {
							dlStatus = FullPictureActivity.DL_MED;
						}
					}
					// Uses the application context held in app, so this depends on onAttach having
					// run. The message is the mark date, a newline, and then the comment.
					Intent intent = new Intent(app.getApplicationContext(), FullPictureActivity.class);
					intent.putExtra("CALLER", FullPictureActivity.CALL_CRUISE);
					intent.putExtra("DL_STATUS", dlStatus);
					intent.putExtra("CRUISE_ID", mCruiseId);
					intent.putExtra("CRUISE_CHIP_ID", mCruiseChipId);
					intent.putExtra("MED_NET_PATH", mNetMediumPath);
					intent.putExtra("MSG", sbuf.toString());
					startActivity(intent);
				}
			});

			btnSuteki.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A ToggleButton has already flipped when onClick runs, so isChecked is the
					// requested new state; the current own suteki id is sent with it.
					changeSuteki(((ToggleButton) v).isChecked(), mSutekiMyId);
				}
			});

			btnIntentShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without a listener the click does nothing.
					if (mListener != null) {
						StringBuilder sb = new StringBuilder();
						// The description is the formatted mark date followed by a line with the
						// app name and the start_catch string.
						sb.append(FormatUtils326.strMatchLongDateTime(mMarkDate))
								.append("\nby ")
								.append(getString(R.string.app_name))
								.append(" ")
								.append(getString(R.string.start_catch))
								.append("\n");
						String description = sb.toString();
						
						// The builder is cleared and reused for the link, which appends the chip
						// id to the store URL as the picturebbs parameter.
						sb.setLength(0);
						sb.append(CruiseConfig.GOOGLE_PLAY_URL)
								.append("&picturebbs=")
								.append(mCruiseChipId);
						String link = sb.toString();
						
						// The medium path is passed as both the image path and the medium path,
						// and the comment is passed as the title.
						mListener.onShareClick(
								mNetMediumPath,
								mNetMediumPath,
								mComment,// title,
								description,
								link);
					}
				}
			});

		}

        return vFg;
    }

	/**
	 * Copies a Bundle into the fields, using a default for each missing key, or resets every field
	 * when args is null, and then refreshes every view. It can be called again after creation with
	 * new data. The views must already be inflated, because it touches them directly.
	 */
	public void viewupdate(Bundle args) {
		// The arguments keep what the page shows, so a view built again (after a turn, say)
		// shows it too.
		if(args!=null && args!=getArguments()){
			// putAll merges, so a key missing from args keeps its old value in the stored
			// arguments while the matching field below takes its default.
			getArguments().putAll(args);
		}

		if(args!=null){
			// The -1 default marks a missing cruise and matches the field's initial value.
			mCruiseId			= args.getLong(KEY_CRUISE_ID, -1);
			
			mCruiseChipId 		= args.getLong(KEY_CRUISE_CHIP_ID, 0);
			mMarkDate 			= args.getLong(KEY_MARK_DATE, 0);
			
			mCreateDate 		= args.getLong(KEY_CREATE_DATE, 0);
			mUpdate 			= args.getLong(KEY_UPDATE, 0);
			
			mComment 			= args.getString(KEY_COMMENT, "");
			
			mNetSmallPath 		= args.getString(KEY_NET_SMALL_PATH,null);
			mNetMediumPath 		= args.getString(KEY_NET_MED_PATH,null);
			mNetSrcPath 		= args.getString(KEY_NET_SRC_PATH,null);
			
			mViewCount 			= args.getLong(KEY_VIEW_CNT, 0);
			mSutekiCount 		= args.getInt(KEY_SUTEKI_CNT, 0);
			mSutekiMyId 		= args.getLong(KEY_SUTEKI_MYID, 0);
			
			mLatitude 			= args.getDouble(KEY_LATITUDE, 0d);
			mLongitude 			= args.getDouble(KEY_LONGITUDE, 0d);
			
			mLastUpdate 		= args.getLong(KEY_LASTUPDATE, 0);
			
			mStar 				= args.getInt(KEY_STAR, 0);
			
			mShareUserId		= args.getString(KEY_SHAREUSER_ID,null);
			
			Log.d("PVCruiseFragment viewupdate args", mCruiseChipId);

		}else{
			// With no arguments the page shows an empty comment, the formatted zero date, zero
			// counts and no picture.
			mCruiseId			= -1;
			
			mCruiseChipId 		= 0;
			mMarkDate 			= 0;
			
			mCreateDate 		= 0;
			mUpdate 			= 0;
			
			mComment 			= "";
			mNetSmallPath 		= null;
			mNetMediumPath 		= null;
			mNetSrcPath 		= null;
			
			mViewCount 			= 0;
			mSutekiCount 		= 0;
			mSutekiMyId 		= 0;
			
			mLatitude 			= 0;
			mLongitude 			= 0;
			
			mLastUpdate			= 0L;
			
			mStar				= 0;
			mShareUserId		= null;
			
			Log.d("PVCruiseFragment viewupdate args=null", mCruiseChipId);

		}

		// dev build: append the chip id to the comment
		if (CruiseConfig.DEV_FLAG > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(mComment)
					.append(" [")
					.append(mCruiseChipId)
					.append("]");
			// Because the suffix is stored back into mComment, the share title and the
			// full-picture message carry it too.
			mComment = sb.toString();
		}

		// A null or empty medium path hides the picture; otherwise the picture is loaded through
		// the app's Volley image loader.
		if (TextUtils.isEmpty(mNetMediumPath)) {
			picView.setVisibility(View.GONE);
		} else {

            picView.setImageUrl(mNetMediumPath, app.volleyImageLoader);

			picView.setVisibility(View.VISIBLE);
		}
		
		// Star 2 also makes onCreateView's picture click send DL_NX.
		if (mStar == 2) {
			// Note: no share button
			btnIntentShare.setVisibility(View.GONE);
		} else {
			btnIntentShare.setVisibility(View.VISIBLE);
		}

		txDateTime.setText(FormatUtils326.strMatchLongDateTime(mMarkDate));
		txComment.setText(mComment);
		txViewCnt.setText(String.valueOf(mViewCount));
		
        // Equal times count as not new. For example, create 1000 with last update 999 shows the
        // mark, while create 1000 with last update 1000 hides it.
        if (mCreateDate > mLastUpdate) {
			imgNewMark.setVisibility(View.VISIBLE);
		} else {
			imgNewMark.setVisibility(View.GONE);
		}
        
		// Any positive own suteki id starts the toggle checked, and 0 starts it unchecked.
		btnSuteki.setChecked((mSutekiMyId > 0 ? true : false));

        updateSuteki(mSutekiCount);
        
	}

	
	/**
	 * Shows the suteki count and the matching medal.
	 */
	private void updateSuteki(int sutekiCount) {

		// At most one medal is visible. The count is tested against the bronze, silver and gold
		// limits in that order, and the first limit it is below decides. A count below bronze
		// shows none, and a count at or above gold shows gold, provided the limits rise from
		// bronze to gold.
		txSutekiCnt.setText(String.valueOf(sutekiCount));

		// update suteki count medal 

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
			imgMedalSilver.setVisibility(View.VISIBLE);
			imgMedalBronze.setVisibility(View.GONE);
		} else {
			imgMedalGold.setVisibility(View.VISIBLE);
			imgMedalSilver.setVisibility(View.GONE);
			imgMedalBronze.setVisibility(View.GONE);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    Log.d("PictureViewCruiseFragment", "onAttach");

	    // The cast throws ClassCastException if the activity does not implement
	    // PictureViewCruiseFragmentListener.
	    this.app = (CruiseApp) activity.getApplication();
	    this.mListener = (PictureViewCruiseFragmentListener) activity;
	}
	  
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    LoaderManager lm = getLoaderManager();

	    // With null args, a first call makes onCreateLoader build a SutekiDbSaver with null args;
	    // a loader that survived a rebuild is attached to this callback instead.
	    lm.initLoader(LOADER_SUTEKI, null, this.sutekiLoaderCallback);
	}
	  
	@Override
	public void onResume() {
	    super.onResume();
	    Log.d("PictureViewCruiseFragment", "onResume");
	}
	  
	/**
	 * Callback for the loader that saves suteki changes; changeSuteki restarts it with chipId,
	 * sutekiId and sutekiCnt.
	 */
	private final LoaderManager.LoaderCallbacks<Bundle> sutekiLoaderCallback = new LoaderManager.LoaderCallbacks<Bundle>()
	  {


	    public Loader<Bundle> onCreateLoader(int id, Bundle args)
	    {
	    	SutekiDbSaver loader = new SutekiDbSaver(getActivity(), args);
	      return loader;
	    }

	    public void onLoadFinished(Loader<Bundle> loader, Bundle data)
	    {
	        // Whatever the result, the button leaves the animation and is enabled again; the count
	        // colour and medal are redrawn only when data is not null.
	        btnSuteki.setBackgroundResource(R.drawable.btn_suteki_blue_selector);
	        btnSuteki.setEnabled(true);
	    	if (data != null) {
	        	txSutekiCnt.setTextColor(Color.parseColor("#ff000000"));
	        	updateSuteki(mSutekiCount);
			}
	    }

	    public void onLoaderReset(Loader<Bundle> loader)
	    {
	    	// btnSuteki is null when no view was ever created, so a reset then touches nothing.
	    	if (btnSuteki != null) {
	    		btnSuteki.setBackgroundResource(R.drawable.btn_suteki_blue_selector);
		        btnSuteki.setEnabled(true);
			}
	    }
	  };

	/**
	 * The host activity implements this, since onAttach casts it.
	 */
	public static interface PictureViewCruiseFragmentListener {
		public void onShareClick(
		            String imagePath, String mediumPath, 
		            String title, String description, String link);
		
	}

	/**
	 * The button stays disabled with the animation until ResultError or the loader's
	 * onLoadFinished enables it again.
	 */
	private void changeSuteki(Boolean suteki, long sutekiId) {
		btnSuteki.setEnabled(false);
        btnSuteki.setBackgroundResource(R.drawable.suteki_anim);
		ApiSuteki apiSuteki = new ApiSuteki(app.getApplicationContext(), CruiseConfig.DEV_FLAG) {

			@Override
			protected void ResultOK(String token, long sutekiId, int sutekiSum, int maleSum, int femaleSum) {
				// On success the token is saved with error code 0.
				app.saveToken(token, 0);
				// Stored before the loader restarts, because onLoadFinished reads mSutekiCount.
				// The arguments keep them too, so a rebuilt view shows them.
				mSutekiMyId = sutekiId;
				mSutekiCount = sutekiSum;
				getArguments().putLong(KEY_SUTEKI_MYID, sutekiId);
				getArguments().putInt(KEY_SUTEKI_CNT, sutekiSum);
				// Saves the suteki page only when a suteki was given and myPageCurrent is below 1.
				if (sutekiId > 0 && app.myPageCurrent < 1) {
					app.saveMyPage(MainActivity.PAGE_SUTEKI);
				}
				// The loader arguments carry this chip id and the server's new suteki id and
				// total.
				Bundle b = new Bundle();
				b.putLong("chipId", mCruiseChipId);
				b.putLong("sutekiId", sutekiId);
				b.putInt("sutekiCnt", sutekiSum);
				try {
					// getLoaderManager throws IllegalStateException once the fragment is no longer
					// attached; the exception is caught and printed so the callback still returns.
					// forceLoad starts the load at once.
					getLoaderManager().restartLoader(LOADER_SUTEKI, b, sutekiLoaderCallback).forceLoad();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void ResultError(String token, int errCd, String errMsg) {
				// The button is reset before the branch, so every error path leaves it enabled
				// with its normal look.
				btnSuteki.setBackgroundResource(R.drawable.btn_suteki_blue_selector);
				// The token is saved when the call fails too.
				app.saveToken(token, errCd);
		        btnSuteki.setEnabled(true);
				// these error codes set the toggle instead of showing a message
				if ( (suteki && errCd == ApiErrMsg.ERR_API_SUTEKI_IS_ON) 
						|| (!suteki && errCd == ApiErrMsg.ERR_API_SUTEKI_NOT_EXIST)) {
					// The server already is in the requested state, so the toggle shows it.
					btnSuteki.setChecked( suteki);
				} else {
					// Nothing was saved, so the toggle goes back.
					btnSuteki.setChecked(!suteki);
					// Any other error shows the server's message.
					Toast.makeText(app.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
				}
			}
		};

		// Sends the user and theme ids from app, the cruise ids from config, this chip id, and the
		// requested state with the own suteki id. The request is queued on the app's request queue
		// with the current token and the suteki tag.
		apiSuteki
				.setParam(app.mineniaId, app.themeId, CruiseConfig.CRUISE_MINENIA_ID, CruiseConfig.CRUISE_BOOK_ID,
				          mCruiseChipId)
				.setSuteki(suteki,sutekiId)
				.exec(app.rqueue, app.token, TAG_API_SUTEKI);

	}

}
