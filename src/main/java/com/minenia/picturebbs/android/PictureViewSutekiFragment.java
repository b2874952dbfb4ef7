/*
 * Shows one liked ("suteki") picture as a pager page and lets the user toggle their own like, open
 * the full picture or share it. newInstance packs every value into the arguments Bundle;
 * onCreateView finds the views and calls viewupdate, which copies that Bundle into fields and
 * draws them. onAttach must run first, because viewupdate reads the image loader from the app
 * object it stores. A like toggle goes through changeSuteki to ApiSuteki; a success writes the new
 * id and count to the fields and the arguments, then restarts the loader to save them, and
 * onLoadFinished redraws the count and medals.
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

public class PictureViewSutekiFragment extends Fragment {
	
	private ToggleButton btnSuteki;
	private Button btnIntentShare;
	private TextView txSutekiCnt;
	private TextView txViewCnt;
	private TextView txComment;
	private TextView txDateTime;
	private ImageView imgMedalGold;
	private ImageView imgMedalSilver;
	private ImageView imgMedalBronze;
	private ImageView imgNewMark;
	private SquareNetworkImageView picView;
	

	/**
	 * Set in onAttach by casting the host activity, so the host must implement
	 * PictureViewSutekiFragmentListener or attaching throws ClassCastException.
	 */
	private PictureViewSutekiFragmentListener mListener;
	
	private CruiseApp app;
	
	/**
	 * -1 marks a page with no database row; onCreateView then hides the picture and attaches no
	 * click listeners.
	 */
	long mSutekiDbId=-1L;
	long mCruiseChipId,mCreateDate,mMarkDate,mSutekiMyId,mViewCount,mUpdate;
	double mLatitude,mLongitude;
	String mComment,mNetSmallPath,mNetMediumPath,mNetSrcPath;
	int mStar,mSutekiCount;
	
	/**
	 * Compared with mCreateDate in viewupdate to decide whether the "new" label shows.
	 */
	private Long mLastUpdate;

	/**
	 * Loader id used by both initLoader in onActivityCreated and restartLoader after a successful
	 * like, so the second call replaces the first loader.
	 */
	private static final int LOADER_SUTEKI=3;
	
	private static final String TAG_API_SUTEKI = "suteki";
	
	/**
	 * Argument keys shared by newInstance, viewupdate and ResultOK; a key changed in one place
	 * must change in all of them or the value falls back to its default.
	 */
	static final String KEY_SUTEKI_DB_ID="SUTEKI_DB_ID";
	static final String KEY_CRUISE_CHIP_ID="CRUISE_CHIP_ID";
	static final String KEY_MARK_DATE="MARK_DATE";
	static final String KEY_CREATE_DATE="CREATE_DATE";
	static final String KEY_UPDATE="UPDATE";
	static final String KEY_NET_SMALL_PATH="NET_SMALL_PATH";
	static final String KEY_NET_MED_PATH="NET_MED_PATH";
	static final String KEY_NET_SRC_PATH="NET_SRC_PATH";
	static final String KEY_LATITUDE="LATITUDE";
	static final String KEY_LONGITUDE="LONGITUDE";
	static final String KEY_COMMENT="COMMENT";
	static final String KEY_VIEW_CNT="VIEW_CNT";
	static final String KEY_SUTEKI_CNT="SUTEKI_CNT";
	static final String KEY_SUTEKI_MYID="SUTEKI_MYID";
	static final String KEY_STAR="star";
	static final String KEY_LASTUPDATE="lastUpdate";
	static final String KEY_ADDRESS="address";
	//=================================
	//スタティックインスタンス生成
	//=================================
	
	public static PictureViewSutekiFragment newInstance(long id, long chipId,long markDate,String netSmallPath,
			String netMediumPath, String netSrcPath,
			double lat,double lng, String comment,long viewCnt,int sutekiCnt,long sutekiMyId,
			long createDate,long upDate,long lastupdate,int star,String address){
		Log.d("PVSutekiFragment newInsance", chipId);
		// Each value goes into the arguments rather than fields, so the framework can rebuild the
		// fragment with the same data.
		PictureViewSutekiFragment pvf = new PictureViewSutekiFragment();
		Bundle args = new Bundle();
		args.putLong(KEY_SUTEKI_DB_ID, id);
		args.putLong(KEY_CRUISE_CHIP_ID, chipId);
		args.putLong(KEY_MARK_DATE,markDate);
		args.putString(KEY_NET_SMALL_PATH, netSmallPath);
		args.putString(KEY_NET_MED_PATH, netMediumPath);
		args.putString(KEY_NET_SRC_PATH, netSrcPath);
		args.putDouble(KEY_LATITUDE,lat);
		args.putDouble(KEY_LONGITUDE,lng);
		args.putString(KEY_COMMENT,comment);
		args.putLong(KEY_VIEW_CNT, viewCnt);
		args.putInt(KEY_SUTEKI_CNT, sutekiCnt);
		args.putLong(KEY_SUTEKI_MYID, sutekiMyId);
		args.putLong(KEY_CREATE_DATE,createDate);
		args.putLong(KEY_UPDATE,upDate);
		args.putLong(KEY_LASTUPDATE,lastupdate);
		args.putInt(KEY_STAR,star);
		args.putString(KEY_ADDRESS,address);
		pvf.setArguments(args);
		return pvf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // The views must be found before the viewupdate call below, since viewupdate writes to
	    // each of them.
	    View vFg = inflater.inflate(R.layout.fragment_suteki_picture_view, container, false);
	    
		// ビューの種類を取得する
		txDateTime = (TextView) vFg.findViewById(R.id.txDateTime);
		txComment = (TextView) vFg.findViewById(R.id.txComment);
		txSutekiCnt = (TextView) vFg.findViewById(R.id.txSutekiCounter);
		txViewCnt = (TextView) vFg.findViewById(R.id.txViewCounter);
		picView = (SquareNetworkImageView) vFg
				.findViewById(R.id.imgPreview);
		// The network image view shows the loading drawable until the download ends and the error
		// drawable if it fails.
		picView.setErrorImageResId(R.drawable.cruise_load_err);
		picView.setDefaultImageResId(R.drawable.cruise_loading_msg);

	
		imgMedalGold = (ImageView) vFg.findViewById(R.id.imgGoldM);
		imgMedalSilver = (ImageView) vFg.findViewById(R.id.imgSilverM);
		imgMedalBronze = (ImageView) vFg.findViewById(R.id.imgBronzeM);
		imgNewMark = (ImageView) vFg.findViewById(R.id.imgNewLabelM);
		btnSuteki = (ToggleButton) vFg.findViewById(R.id.btnSuteki);
		btnIntentShare = (Button) vFg.findViewById(R.id.btnIntentShare);
		
		//引数から画面を更新
		viewupdate(getArguments());
		
		//viewパラメータチェック
		if(mSutekiDbId<0L){
			// This runs after viewupdate, so it overrides the visibility viewupdate chose;
			// listeners are attached only in the else branch, once per created view.
			picView.setVisibility(View.GONE);
		}else{
		    //画像タッチ処理
	        picView.setOnClickListener(new View.OnClickListener() {
	              @Override
	              public void onClick(View v) {
	            	  StringBuilder strMsg=new StringBuilder();
	            	  strMsg.append(FormatUtils326.strMatchLongDateTime(mMarkDate));
	            	  strMsg.append("\n");
	            	  strMsg.append(mComment);
	            	  // Download status: star 2 gives DL_NX whatever the count; otherwise a count
	            	  // below MEDAL_BRONZE_LIMIT gives DL_NG and any count at or above it gives
	            	  // DL_MED.
	            	  int dlStatus=FullPictureActivity.DL_NG;
	             	  if(mStar==2){
	            		   dlStatus=FullPictureActivity.DL_NX;
	            	   }else if(mSutekiCount<CruiseConfig.MEDAL_BRONZE_LIMIT){
	            		    dlStatus=FullPictureActivity.DL_NG;
	            	   }else{
	            		   dlStatus=FullPictureActivity.DL_MED;
	            	   }
	            	   
	            	  // The full-picture screen gets the database id, the chip id, the medium
	            	  // image path and a message of the mark date and comment on two lines.
	            	  Intent intent = new Intent(app.getApplicationContext(), FullPictureActivity.class);
	            	  intent.putExtra("CALLER",FullPictureActivity.CALL_SUTEKI);
	            	  intent.putExtra("DL_STATUS",dlStatus);
	            	  intent.putExtra("CRUISE_ID",mSutekiDbId);
	            	  intent.putExtra("CRUISE_CHIP_ID",mCruiseChipId);
	            	  intent.putExtra("MED_NET_PATH",mNetMediumPath);
	            	  intent.putExtra("MSG", strMsg.toString());
		              startActivity(intent);
	              }
	        });
	        
	        //Sutekiの処理
	        btnSuteki.setOnClickListener(new View.OnClickListener() {
	              @Override
	              public void onClick(View v) {
	            	  // isChecked is read after the click has flipped the toggle, so it is the
	            	  // state the user asked for.
	            	  ToggleButton btnSuteki=(ToggleButton)v;
	            	  changeSuteki(btnSuteki.isChecked(),mSutekiMyId);
	              }
	        });
	        
	        //Share処理
	        btnIntentShare.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	          	  // With no listener the click does nothing.
	          	  if(mListener!=null){
	          		  //共通
	          		  StringBuilder sbDesc=new StringBuilder();
	          		  sbDesc.append(FormatUtils326.strMatchLongDateTime(mMarkDate));
	          		  sbDesc.append("\nby ");
	          		  sbDesc.append(getString(R.string.app_name));
	          		  sbDesc.append(" ");
	          		  sbDesc.append(getString(R.string.start_catch));
	          		  sbDesc.append("\n");
	          		  
	          		  String strDesc=sbDesc.toString();
	          	      // The builder is emptied and reused for the link; for chip id 42 the link is
	          	      // the configured store URL followed by "&cruise=42".
	          	      sbDesc.setLength(0);  
	          		  sbDesc.append(CruiseConfig.GOOGLE_PLAY_URL);
	          		  sbDesc.append("&cruise=");
	          		  sbDesc.append(mCruiseChipId);
	          		  
	          		  String strURL=sbDesc.toString();
	          		 
	          		  // The medium path is passed as both the image path and the share image path.
	          		  mListener.onShareClick(mNetMediumPath,mNetMediumPath,mComment,strDesc,strURL);
	          	  }
	            }
		    });
		}

		return vFg;
	}
	
	/**
	 * Callable again with a new Bundle to redraw the page, but only after onCreateView has found
	 * the views and onAttach has set app.
	 */
	public void viewupdate(Bundle args){
		// The arguments keep what the page shows, so a view built again (after a turn, say)
		// shows it too.
		if(args!=null && args!=getArguments()){
			getArguments().putAll(args);
		}
		
		// 画面情報の取得
		if(args!=null){
	        // A missing key falls back to these defaults, so a partial Bundle still draws without
	        // throwing.
	        mSutekiDbId = args.getLong(KEY_SUTEKI_DB_ID,-1L);
	        mCruiseChipId=args.getLong(KEY_CRUISE_CHIP_ID,0L);
	        mMarkDate=args.getLong(KEY_MARK_DATE,0L);
	        mCreateDate=args.getLong(KEY_CREATE_DATE,0L);
	        mUpdate=args.getLong(KEY_UPDATE,0L);
	        mComment=args.getString(KEY_COMMENT,"");
	        mNetSmallPath=args.getString(KEY_NET_SMALL_PATH,null);
	        mNetMediumPath=args.getString(KEY_NET_MED_PATH,null);
	        mNetSrcPath=args.getString(KEY_NET_SRC_PATH,null);
	        mViewCount=args.getLong(KEY_VIEW_CNT,0L);
	        mSutekiCount=args.getInt(KEY_SUTEKI_CNT,0);
	        mSutekiMyId=args.getLong(KEY_SUTEKI_MYID,0L);
	        mLatitude=args.getDouble(KEY_LATITUDE,0.0);
	        mLongitude=args.getDouble(KEY_LONGITUDE,0.0);
	        mLastUpdate=args.getLong(KEY_LASTUPDATE,0L);
	        mStar=args.getInt(KEY_STAR,0);
		}else{
			// With no Bundle every field is reset, giving the same page as an empty row: no
			// picture, toggle off, zero counts.
			mSutekiDbId=-1L;
			mCruiseChipId=0L;
	        mMarkDate=0L;
	        mCreateDate=0L;
	        mUpdate=0L;
	        mComment="";
	        mNetSmallPath=null;
	        mNetMediumPath=null;
	        mNetSrcPath=null;
	        mViewCount=0L;
	        mSutekiCount=0;
	        mSutekiMyId=0L;
	        mLatitude=0.0;
	        mLongitude=0.0;
	        mLastUpdate=0L;
	        mStar=0;
		}
		//ui 更新

		//画像を表示するか
		if(TextUtils.isEmpty(mNetMediumPath)){
			// An empty or null medium path hides the picture instead of requesting a URL.
			picView.setVisibility(View.GONE);
		}else{
			picView.setImageUrl(mNetMediumPath, app.volleyImageLoader);
			picView.setVisibility(View.VISIBLE);
		}
		
		// Star value 2 hides the share button here and also selects DL_NX for the full picture.
		if(mStar==2){
			btnIntentShare.setVisibility(View.GONE);
		}else{
			btnIntentShare.setVisibility(View.VISIBLE);
		}
		
        txDateTime.setText(FormatUtils326.strMatchLongDateTime(mMarkDate));
        txComment.setText(mComment);
        txViewCnt.setText(String.valueOf(mViewCount));
        
        //new
        if(mCreateDate>mLastUpdate){
        	// Shown only when the create date is strictly later: create 1000 with last update 900
        	// shows it, equal values hide it.
        	imgNewMark.setVisibility(View.VISIBLE);
        }else{
        	imgNewMark.setVisibility(View.GONE);
        }
        
        //Sutekiボタンの初期化
		btnSuteki.setChecked(mSutekiMyId>0?true:false);
		// The toggle above is checked exactly when mSutekiMyId is positive; the count text and
		// medals come from mSutekiCount.
		updateSuteki(mSutekiCount);
	}
	
	/**
	 * At most one medal shows; the branches assume the three limits rise from bronze to gold, so a
	 * count equal to MEDAL_SILVER_LIMIT fails the first two tests and shows silver.
	 */
	private void updateSuteki(int sutekiCnt){
		txSutekiCnt.setText(String.valueOf(sutekiCnt));
		if (sutekiCnt < CruiseConfig.MEDAL_BRONZE_LIMIT) {
			imgMedalGold.setVisibility(View.GONE);
			imgMedalSilver.setVisibility(View.GONE);
			imgMedalBronze.setVisibility(View.GONE);
		} else if (sutekiCnt < CruiseConfig.MEDAL_SILVER_LIMIT) {
			imgMedalGold.setVisibility(View.GONE);
			imgMedalSilver.setVisibility(View.GONE);
			imgMedalBronze.setVisibility(View.VISIBLE);
		} else if (sutekiCnt < CruiseConfig.MEDAL_GOLD_LIMIT) {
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
		Log.d("PictureViewSutekiFragment", "onAttach");
		// Both fields are needed before onCreateView, which reaches app through viewupdate.
		app=(CruiseApp)activity.getApplication();
		mListener=(PictureViewSutekiFragmentListener)activity;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//Loaderの起動
		LoaderManager lm = getLoaderManager();
		// The first load starts with null arguments; the saving loader gets real arguments only
		// from restartLoader after a successful like.
		lm.initLoader(LOADER_SUTEKI, null, sutekiLoaderCallback);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.d("PictureViewSutekiFragment", "onResume");
	}


	/**
	 * Kept in a final field so initLoader and restartLoader pass the same callbacks object.
	 */
	private final LoaderManager.LoaderCallbacks<Bundle> sutekiLoaderCallback =
            new LoaderManager.LoaderCallbacks<Bundle>() {
        @Override
        public Loader<Bundle> onCreateLoader(int id, Bundle args) {
            // The loader receives the Bundle given to initLoader or restartLoader: null at first,
            // then chipId, sutekiId and sutekiCnt.
            SutekiDbSaver loader = new SutekiDbSaver(getActivity(), args);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
            // Ends the waiting state set by changeSuteki, putting back the normal drawable in
            // place of the animation and re-enabling the toggle.
            btnSuteki.setBackgroundResource(R.drawable.btn_suteki_blue_selector);
            btnSuteki.setEnabled(true);
            // With a result, the count is redrawn in opaque black from mSutekiCount, which
            // ResultOK has already updated.
            if (data != null) {
                // UI更新
            	txSutekiCnt.setTextColor(Color.parseColor("#ff000000"));
            	updateSuteki(mSutekiCount);
            }
        }

        @Override
        public void onLoaderReset(Loader<Bundle> loader) {
        	// Can run when no view exists, so the toggle is checked for null first.
        	if(btnSuteki!=null){
                btnSuteki.setBackgroundResource(R.drawable.btn_suteki_blue_selector);
                btnSuteki.setEnabled(true);
        	}

        }
    };
	
	//==================================
	//Sutekiボタンが押されたとき
	//==================================
	private void changeSuteki(final Boolean suteki,final long sutekiId){
			// The toggle stays disabled with the animation until the API answers or the loader
			// finishes, which blocks a second request while one is pending.
			btnSuteki.setEnabled(false);
	        btnSuteki.setBackgroundResource(R.drawable.suteki_anim);
	 
			ApiSuteki apiSuteki = new ApiSuteki(app
					.getApplicationContext(), CruiseConfig.DEV_FLAG) {
				
				@Override
				protected void ResultOK(String token, long sutekiId, int sutekiSum,
						int maleSum, int femaleSum) {

					// The token returned by the API is saved with code 0 on success; ResultError
					// saves it with the error code.
					app.saveToken(token, 0);
					// Fields are set before the loader restarts, so onLoadFinished draws the new
					// count. The arguments keep them too, so a rebuilt view shows them.
					mSutekiMyId=sutekiId;
					mSutekiCount=sutekiSum;
					getArguments().putLong(KEY_SUTEKI_MYID, sutekiId);
					getArguments().putInt(KEY_SUTEKI_CNT, sutekiSum);
					//データベース保存
				    Bundle args=new Bundle();
				    // These key names must be the ones the saving loader reads.
				    args.putLong("chipId", mCruiseChipId);
				    args.putLong("sutekiId",sutekiId);
				    args.putInt("sutekiCnt", sutekiSum);
				    
				    try{
				    	// forceLoad starts the save at once; an IllegalStateException from the
				    	// loader manager, as when the reply comes after the fragment has left its
				    	// activity, is only printed, so the database row is not updated.
				    	getLoaderManager().restartLoader(LOADER_SUTEKI, args , sutekiLoaderCallback).forceLoad();
				    }catch(IllegalStateException e){
				    	e.printStackTrace();
				    }
				    
				}

				@Override
				protected void ResultError(String token, int errCd, String errMsg) {
					// Restores the normal look before deciding how to set the toggle.
					btnSuteki.setBackgroundResource(R.drawable.btn_suteki_blue_selector);
					app.saveToken(token, errCd);
					btnSuteki.setEnabled(true);
                    // && binds tighter than ||, so this reads (suteki and -703) or (not suteki and
                    // -701). For those two codes the toggle is set to the requested state
                    // silently. Any other error turns the toggle back and shows errMsg.
                    if(suteki && errCd==ApiErrMsg.ERR_API_SUTEKI_IS_ON || !suteki && errCd==ApiErrMsg.ERR_API_SUTEKI_NOT_EXIST){
    					btnSuteki.setChecked(suteki);
                    }else{
    					btnSuteki.setChecked(!suteki);
    					// The toast uses the application context, so it can still show if the
    					// fragment has gone.
    					Toast.makeText(app.getApplicationContext(), errMsg,
    							Toast.LENGTH_LONG).show();
					
                    }
				}
			};

			// The request carries the app's user and theme ids, the configured ids and this page's
			// chip id, plus the requested state and the current own like id, and is queued with
			// the token under TAG_API_SUTEKI.
			apiSuteki.setParam(app.mineniaId, app.themeId,
					CruiseConfig.CRUISE_MINENIA_ID,
					CruiseConfig.CRUISE_BOOK_ID,
					mCruiseChipId).setSuteki(suteki,sutekiId)
					.exec(app.rqueue, app.token, TAG_API_SUTEKI);
				
	}
	

	 /**
	  * Implemented by the host activity, which receives everything needed to share the page.
	  */
	 public interface PictureViewSutekiFragmentListener{
           public void onShareClick(String imagePath,String shareImagePath,
         		  String title,String description,String linkUri);
            }
	
	
}
