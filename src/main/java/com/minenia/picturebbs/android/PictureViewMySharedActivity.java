/*
 * Shows the user's shared pictures one per page in a ViewPager, fed by a cursor over SharedData
 * rows. When a page's fragment asks for details, the activity fetches that chip from the server
 * and merges the reply with the page's on-device image paths into a SharedData. An updater loader
 * then processes it, and its result is pushed back into that same page's fragment. Reload and an
 * OK result from the edit screen both rerun that fetch for the current page, while share clicks go
 * through a separate loader that prepares extras for ShareIntentActivity. The current page index
 * lives in mPos, which survives recreation through the saved state.
 */
package com.minenia.picturebbs.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.minenia.lib.ApiGetChip;
import com.minenia.lib.ChipData;
import com.minenia.lib.ShareIntentActivity;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;

import java.io.File;

/**
 * Four listener roles let the cursor loader, the pager, the page adapter and each page fragment
 * all report back to this one activity.
 */
public class PictureViewMySharedActivity extends Activity
	implements LoaderManager.LoaderCallbacks<Cursor>,
				ViewPager.OnPageChangeListener,
				PictureViewMySharedPageAdapter.MySharedPageAdapterListener,
				PictureViewMySharedFragment.PictureViewMySharedFragmentListener
{

	/**
	 * Request code for the edit screen; onActivityResult matches it to decide when to refetch the
	 * current page.
	 */
	static final int REQ_EDIT = 1000;

	private CruiseApp				app;
	private ViewPager				mPager;
	private PictureViewMySharedPageAdapter		mPageAdapter;
	
	private final static int LOADER_MY_SHARED_PICTURE = 1;
	/**
	 * Base id for the per-page updater loaders: the real id is this plus the page position, so
	 * page 0 uses 2 and page 3 uses 5, clear of ids 0 and 1 for any non-negative position.
	 */
	private final static int LOADER_SHARE_UPDATER  = 2;
	private final static int LOADER_SHARE_INTENT   = 0;
	private final static String   TAG_GET_MEDIUM_PATH = "GET_MEDIUM_PATH";
	
	//POSITION
	int			mPos;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_view);
		getActionBar().setHomeButtonEnabled(true);
		
		///////////////////////////////////////
		//初期化
		
		//Data Pos 
		//上下画面回転ではまだわからないが画面回転でとぶので保存
		if( savedInstanceState == null ){
			// On a first launch the start page comes from the caller's intent, falling back to
			// POS_INI.
			mPos = getIntent().getIntExtra( PictureViewMySharedPageAdapter.KEY_POS, PictureViewMySharedPageAdapter.POS_INI );
		}else{
			mPos = savedInstanceState.getInt( PictureViewMySharedPageAdapter.KEY_POS, PictureViewMySharedPageAdapter.POS_INI );
		}
		
		app = (CruiseApp)getApplication();
		
		//Fragmentマネージャの作成
		FragmentManager fm = getFragmentManager();
		
		
		//シェアブックのスクロールビュの作成
		//引数はFragmentマネージャ
		mPageAdapter  = new PictureViewMySharedPageAdapter(fm, this );
		mPager        = (ViewPager) findViewById(R.id.vpPictureView);

		//ページ変更のリスナーとして本Activityを設定
		mPager.setOnPageChangeListener(this);
		
		//Adapterの登録
		mPager.setAdapter(mPageAdapter);
		
		
		// Starts the cursor query; the pager stays empty until onLoadFinished swaps the cursor
		// into the adapter.
		getLoaderManager().initLoader(LOADER_MY_SHARED_PICTURE, null, this);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    
		switch(requestCode){
		case REQ_EDIT:{
			// Only a confirmed edit triggers a refresh; a cancelled edit leaves the page as it is.
			if( resultCode == Activity.RESULT_OK && mPager != null ){
		    	//MySharedData更新リクエスタのコール
				//引数は、自身のFragmentのPosition
				
				int pos       = mPager.getCurrentItem();
				PictureViewMySharedFragment fg = (PictureViewMySharedFragment)mPageAdapter.getFragment(pos);
				if(fg != null){
					// The result lacks the page's paths, counts and ids, so the page is fetched again whole.
					reload();
				}
			}
		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only the pager index is saved; the picture list itself comes back from the loader after
	 * recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		///////////////////////////////////////
		//PAGERPOS Update
		//状態保存,Pagerのポジションのみ
		outState.putInt(PictureViewMySharedPageAdapter.KEY_POS, mPager.getCurrentItem() );
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_picture_view, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; unknown ids fall through to the superclass result.
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_reload:
				reload();
				break;
			case R.id.action_edit:
				edit();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
	
	/**
	 * Opens ShareActivity in edit mode with the values the current page's fragment holds; the
	 * result returns through onActivityResult under REQ_EDIT.
	 */
	private void edit(){
		if(mPager == null) return;
		
		int pos = mPager.getCurrentItem();
		PictureViewMySharedFragment fg = (PictureViewMySharedFragment)mPageAdapter.getFragment(pos);
    	if( fg == null ){
    		return; //まだ画像が開いていない
    	}
    	
		//Intentにデータを設定して編集画面を起動
		Intent intent = new Intent( getApplicationContext(), ShareActivity.class );
		intent.putExtra( "MODE",            ShareActivity.MODE_EDIT );
		intent.putExtra( "SHARE_ID",        fg.mShareId   );
		intent.putExtra( "CRUISE_CHIP_ID",  fg.mCruiseChipId );
		intent.putExtra( "MY_CHIP_ID",      fg.mMyChipId );
		intent.putExtra( "PICTURE_PATH",    fg.mDevMediumPath );
		intent.putExtra( getString(R.string.TAG_DATE_TAKEN),   fg.mMarkDate );
		intent.putExtra( getString(R.string.TAG_LATITUDE ),    fg.mLatitude );
		intent.putExtra( getString(R.string.TAG_LONGITUDE),    fg.mLongitude );
		intent.putExtra( getString(R.string.TAG_COMMENT  ),    fg.mComment );
	
		startActivityForResult(intent, REQ_EDIT );
	}
	
	/**
	 * Refetches the current page, but only once its fragment has positive share, cruise chip and
	 * own chip ids; before then the page counts as not yet open and nothing happens.
	 */
	private void reload() {
		if(mPager == null) return;
		
		int pos = mPager.getCurrentItem();
		PictureViewMySharedFragment fg = (PictureViewMySharedFragment)mPageAdapter.getFragment(pos);
    	if( fg == null || fg.mShareId <= 0 || fg.mCruiseChipId <= 0 || fg.mMyChipId <=0 ){
    		return; //まだ画像が開いていない
    	}
		
		String devSrcPath = fg.mDevSrcPath;
		String devMedPath = fg.mDevMediumPath;
		String devSmallPath = fg.mDevSmallPath;
		
		// A stored path whose file no longer exists is passed on as null, so the rebuilt
		// SharedData does not point at a missing file; an empty path is passed on unchanged.
		if( !TextUtils.isEmpty(devSrcPath) ){
			File f = new File( devSrcPath );
			if( !f.exists() ) devSrcPath = null;
		}
	
		if( !TextUtils.isEmpty(devMedPath) ){
			File f = new File( devMedPath );
			if( !f.exists() ) devMedPath = null;
		}
	
		if( !TextUtils.isEmpty(devSmallPath) ){
			File f = new File( devSmallPath );
			if( !f.exists() ) devSmallPath = null;
		}
		
		
		onRequestInfoAndImage( fg.mShareId, fg.mMyChipId, pos, devMedPath,devSmallPath,devSrcPath );
	}
	
	///////////////////////////////////////////////////////////////
	//データーのロード処理
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Only LOADER_MY_SHARED_PICTURE is built here; any other id gives null, because the
		// updater and share loaders are started with their own callback objects.
		CursorLoader cl = null;
		if(loaderId == LOADER_MY_SHARED_PICTURE){
			
			// The numbers beside the columns are their indexes in the resulting cursor.
			final String[] PROJECTION = new String[] {
				"_id",                 //0
				"link_chip_id",        //1
				"chip_id",             //2
				"up_status",           //3
				"mark_date",           //4
				"comment",             //5
				"dev_img_medium",      //6
				"net_img_medium",      //7
				"dev_img_src",         //8
				"net_img_src",         //9
				"view_count",          //10
				"suteki_count",        //11
				"suteki_myid",         //12
				"latitude",            //13
				"longitude",           //14
				"dvt_img_thumbnail",   //15
				"star",                //16 イイネ！(int)
				"address",             //17 緯度経度からの住所
			};

		
			///撮影日順
			final String order  = "mark_date DESC";
		
		
			// Sorted by mark_date descending, so page 0 holds the most recently dated picture.
			cl = new CursorLoader( this,
					   SharedData.CONTENT_URI,
					   PROJECTION,
					   null,
					   null,
					   order
					 );
		}
		
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		Log.d("onLoadFinished" , mPager.getCurrentItem() );
		// The cursor goes into the adapter before the page is selected, since the pages must exist
		// for setCurrentItem to reach mPos; this returns the user to the page they were on after
		// rotation or a data change.
		mPageAdapter.swapCursor(cursor);
		mPager.setCurrentItem( mPos );
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
		Log.d("onLoaderReset" , mPager.getCurrentItem() );
		// With the cursor gone the adapter has no pages, so the pager goes back to index 0.
		mPageAdapter.swapCursor(null);
		mPager.setCurrentItem(0);
	}
	
	///////////////////////////////////////////////////////////////
	//ViewPagerのリスナー
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		
		// Kept current so the next cursor delivery or a saved state puts the user back on this
		// page.
		mPos = position;
		Log.d("onPageSelected" , position );
	}
	///////////////////////////////////////////////////////////////
	//初期データ取得のリクエスタ
	//   フォーカス表示されたので詳細情報を取得
	@Override
	public void onRequestInfoAndImage(
			long shareId,
			long myChipId,
			int pagePosition,
			String devMediumPath,
			String devSmallPath,
			String devSrcPath
			) {
		
		// Called by a fragment when its page comes into focus, and by reload; the request runs on
		// app.rqueue and its result arrives in one of the two overrides below.
		Log.d("onRequestInfoAndImage" , "pos:" + pagePosition );
		
		ApiGetChip apiGetChip = new ApiGetChip( app.getApplicationContext(), CruiseConfig.DEV_FLAG ){
			@Override
			protected void ResultOK(String token, ChipData chipData) {
				//TOKEN Update
				app.saveToken(token, 0);
				// The token from the reply is saved first so the next request uses it; the picture
				// directory goes to the updater as savepath.
				String savePath = app.appPictDir.getPath();

				SharedData    sd      = new SharedData();
				sd.mId                = shareId;
				sd.mMyChipId          = myChipId;
				
				// Server values fill the linked chip id, date, comment, counts, star, location and
				// network paths, while the share id, own chip id and device paths come from the
				// caller, and the status is set to done.
				sd.mCruiseChipId      = chipData.mLinkChipId;
				sd.mMarkDate          = chipData.mMarkingDate;
				sd.mComment           = chipData.mDetail;
				// Each network path is read from the thumbnail JSON under its own key, one per
				// size the SharedData keeps.
				sd.mNetThumbnailPath  = JSONUtils326.getString( chipData.mThumbnail, CruiseConfig.THUMBNAIL_S );
				sd.mNetMediumPath     = JSONUtils326.getString( chipData.mThumbnail, CruiseConfig.THUMBNAIL_M );
				sd.mNetSrcPath        = JSONUtils326.getString( chipData.mThumbnail, CruiseConfig.PICT_ORIGINAL );
				sd.mUpStatus          = SharedData.UPSTATUS_DONE;
				sd.mLatitude          = chipData.mLatitude;
				sd.mLongitude         = chipData.mLongitude;
				sd.mSutekiCount       = chipData.mSutekiCount;
				sd.mSutekiMyId        = chipData.mSutekiMyFlag;
				sd.mViewCount         = chipData.mViewCount;
				sd.mDevMediumPath     = devMediumPath;
				sd.mDevThumbnailPath  = devSmallPath;
				sd.mDevSrcPath        = devSrcPath;
				sd.mStar              = chipData.mStar;
				
				Bundle  args = new Bundle();
				args.putInt( "pagepos", pagePosition );
				args.putString( "savepath", savePath );
				args.putParcelable("sharedata", sd );
				
				// restartLoader is used rather than initLoader, so a new fetch for the same page
				// replaces any update still pending under that page's id.
				Log.d("onRequestInfoAndImage" , "call Loader:" + pagePosition );
				
				//Loaderの作成
				getLoaderManager().restartLoader(LOADER_SHARE_UPDATER + pagePosition, args, PictureViewMySharedUpdaterCallbacks);
			}

			@Override
			protected void ResultError(String token, int errCd, String errMsg) {
				// On failure the token is still saved with the error code, and the page gets a
				// SharedData carrying only the share id and UPSTATUS_ERROR_LOADING, sent straight
				// to updateView without a loader.
				app.saveToken(token, errCd);
				SharedData sd = new SharedData();
				sd.mId        = shareId;
				sd.mUpStatus  = SharedData.UPSTATUS_ERROR_LOADING;
				// error ui create process
				
				updateView( sd, pagePosition );
			}
		};

		// exec sends the request on the app's queue with the current token, tagged with
		// TAG_GET_MEDIUM_PATH.
		apiGetChip.setParam(    app.mineniaId,
				app.themeId,
				app.mineniaId,
				app.shareBookId, // とりあえず
				myChipId,
				null            
				).exec( app.rqueue, app.token, TAG_GET_MEDIUM_PATH );
		
	}

	///////////////////////////////////////////////////////////////
	//ユーザー共有リクエスタ
	//   動的に取得したとき、共有ボタンを押されたとき処理呼び出し
	@Override
		public void onShareClick(String imagePath, String imageNet, String title, String text, String link ) {
		// Gathers the share texts, the local and network image locations and the picture directory
		// as savedir for ShareIntentLoader.
		Bundle args = new Bundle();
		args.putString( "path", imagePath );
		args.putString( "net",  imageNet   );
		args.putString( "title",  title );
		args.putString( "text", text );
		args.putString( "link", link );

		args.putString( "savedir", app.appPictDir.getPath() );

		// forceLoad starts the work at once; because the id is always 0, a second click replaces a
		// share that is still being prepared.
		getLoaderManager().restartLoader(LOADER_SHARE_INTENT, args, ShareIntentLoaderCallbacks).forceLoad();
	}

	
	////////////////////////////////////////////////////////////
	//共有のIntent
	private final LoaderManager.LoaderCallbacks<Bundle> ShareIntentLoaderCallbacks = new LoaderManager.LoaderCallbacks<Bundle>(){
		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			return new ShareIntentLoader(PictureViewMySharedActivity.this, args );
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			// A null result starts nothing; otherwise the loader's device uri and the
			// passed-through texts become extras for ShareIntentActivity.
			if( data != null ){
				String imgUrl   = data.getString("net");
				String devUri   = data.getString("uri");
				String title    = data.getString("title");
				String text     = data.getString("text");
				String link     = data.getString("link");

				Intent intent = new Intent( getApplicationContext(), ShareIntentActivity.class );
				intent.putExtra("URL",   imgUrl );
				intent.putExtra("URI",   devUri );
				intent.putExtra("TITLE", title  );
				intent.putExtra("TEXT",  text   );
				intent.putExtra("LINK",  link   );
				startActivity(intent);
			}
			// A result is handled once: a recreated activity does not get it again.
			getLoaderManager().destroyLoader(LOADER_SHARE_INTENT);
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {

		}
	};
	
	///////////////////////////////////////////////////////////////
	//共有データ更新Loaderのコールバック
	
	private final LoaderManager.LoaderCallbacks<Bundle> 
		PictureViewMySharedUpdaterCallbacks = new LoaderManager.LoaderCallbacks<Bundle>(){
	
		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			Log.d("PictureViewMySharedUpdaterCallbacks", "createLoader" );
			PictureViewMySharedUpdater updater = new PictureViewMySharedUpdater( PictureViewMySharedActivity.this, args );
			// forceLoad is called before the loader is returned, so the update starts right away
			// instead of waiting for a content change.
			updater.forceLoad();
			return updater;
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			// The result bundle carries back the SharedData and the page position the request was
			// made for, so the update reaches that page even if the user has moved on; afterwards
			// the loader is destroyed by its own id.
			SharedData sd = data.getParcelable("sharedata");
			int pos       = data.getInt("pagepos");
			
			Log.d("PictureViewMySharedUpdaterCallbacks", "LoaderFinished & call updateView:" + pos);
			updateView( sd, pos );
			
			//２度と呼ばれないので時期にもゴミなので消す
			getLoaderManager().destroyLoader( loader.getId() );
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
			Log.d("PictureViewMySharedUpdaterCallbacks", "LoaderReset" );
		}
	};
	
	
	/**
	 * Hands sd to the fragment at pagePosition as a Bundle; if the adapter holds no fragment
	 * there, the update is dropped silently.
	 */
	private void updateView( SharedData sd, int pagePosition )
	{
		//Fragmentに更新データ通知
		Log.d("Fragment View Updater","update pos:"+pagePosition);
		
		PictureViewMySharedFragment fg = (PictureViewMySharedFragment)mPageAdapter.getFragment(pagePosition);
		if( fg != null ){
			Bundle  args = new Bundle();
			
			// In the error case only SHARE_ID and UP_STATUS carry values set by the caller; every
			// other key takes whatever a fresh SharedData holds.
			args.putLong(   "SHARE_ID",          sd.mId );
			args.putLong(   "CRUISE_CHIP_ID",    sd.mCruiseChipId );
			args.putLong(   "MY_CHIP_ID",        sd.mMyChipId );
			args.putInt(    "UP_STATUS",         sd.mUpStatus );
			args.putString( "DEV_SMALL_PATH",    sd.mDevThumbnailPath );
			args.putString( "DEV_MED_PATH",      sd.mDevMediumPath );
			args.putString( "DEV_SRC_PATH",      sd.mDevSrcPath );
			args.putString( "NET_MED_PATH",      sd.mNetMediumPath );
			args.putString( "NET_SRC_PATH",      sd.mNetSrcPath );
			args.putLong(   "MARK_DATE",         sd.mMarkDate );
			args.putDouble( "LATITUDE",          sd.mLatitude );
			args.putDouble( "LONGITUDE",         sd.mLongitude );
			args.putString( "COMMENT",           sd.mComment );
			args.putLong(   "VIEW_CNT",          sd.mViewCount );
			args.putInt(    "SUTEKI_CNT",        sd.mSutekiCount );
			args.putLong(   "SUTEKI_MY_ID",      sd.mSutekiMyId );
			args.putString( "ADDRESS",            sd.mAddress );
			args.putInt(   "STAR",               sd.mStar );
			
			fg.viewupdate( args );
			Log.d("Fragment View Updater","update called");
		}
	}
}
