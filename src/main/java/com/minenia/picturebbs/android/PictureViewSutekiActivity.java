/*
 * Shows the pictures held by the SutekiData content provider as ViewPager pages, newest mark_date
 * first, and refreshes one page from the server on request. A CursorLoader feeds the cursor to
 * PictureViewSutekiPageAdapter. onRequestChipInfo is reached from the reload menu item and through
 * the listener interfaces; it runs ApiGetChip, hands the reply to a PictureViewSutekiUpdater
 * loader, and passes the loader's record to that page's fragment through updateView. A share
 * request runs a ShareIntentLoader and opens ShareIntentActivity with its output. mPos tracks the
 * selected page so the pager can return to it when a cursor arrives.
 */
package com.minenia.picturebbs.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.minenia.lib.ApiGetChip;
import com.minenia.lib.ChipData;
import com.minenia.lib.ShareIntentActivity;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;

public class PictureViewSutekiActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>,
ViewPager.OnPageChangeListener,  PictureViewSutekiPageAdapter.SutekiPageAdapterListener
, PictureViewSutekiFragment.PictureViewSutekiFragmentListener{
	
		
	private final static int LOADER_SUTEKI_PICTURE = 1;	//★表示
	private final static int LOADER_SUTEKI_UPDATER = 2;	//サーバーからデータを再取得し表示
	/**
	 * Loader ids are 0 for sharing, 1 for the picture cursor, and 2 plus a page position for each
	 * page's updater. None of them collide as long as positions are non-negative.
	 */
	private final static int LOADER_SHARE_INTENT = 0;
	static final String KEY_MODE = "mode";
	static final String KEY_LASTUPDATE = "lastUpdate";
	private final static String TAG_GET_CRUISE_CHIP_INFO = "GET_CRUISE_CHIP_INFO";

	private ViewPager mPager;
	private PictureViewSutekiPageAdapter mPageAdapter;
	/**
	 * Taken from the starting intent or saved state and passed to the adapter and into each
	 * fragment update. It is 0 when absent.
	 */
	long mLastUpdate;
	int mPos;
	private CruiseApp app;
	

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_picture_view);
		getActionBar().setHomeButtonEnabled(true);

		// A first start takes the page and timestamp from the intent, while a recreated activity
		// takes them from saved state, which records the page shown at save time.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			mPos = intent.getIntExtra(PictureViewSutekiPageAdapter.KEY_POS,
					PictureViewSutekiPageAdapter.POS_INI);
			mLastUpdate = intent.getLongExtra(KEY_LASTUPDATE, 0L);
		} else {
			mPos = savedInstanceState.getInt(
					PictureViewSutekiPageAdapter.KEY_POS,
					PictureViewSutekiPageAdapter.POS_INI);
			mLastUpdate = savedInstanceState.getLong(KEY_LASTUPDATE, 0L);
		}
		
		app = ((CruiseApp) this.getApplication());

		FragmentManager fm = getFragmentManager();
		mPageAdapter = new PictureViewSutekiPageAdapter(fm, this, mLastUpdate);

		mPager = (ViewPager) findViewById(R.id.vpPictureView);
		mPager.setOnPageChangeListener(this);
		mPager.setAdapter(mPageAdapter);
		
		getLoaderManager().initLoader(LOADER_SUTEKI_PICTURE, null, this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(PictureViewSutekiPageAdapter.KEY_POS, mPager
				.getCurrentItem());
		outState.putLong(KEY_LASTUPDATE, mLastUpdate);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cruise_picture_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle presses on the action bar items
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		case R.id.action_reload:
			reload();
			break;

		case R.id.action_no_good:
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Refreshes only the page currently shown. Its fragment must exist and hold a positive
	 * database id and chip id.
	 */
	private void reload(){
		int pos;
		PictureViewSutekiFragment fg;
		if (mPager != null) {
			pos = mPager.getCurrentItem();
			fg = (PictureViewSutekiFragment)mPageAdapter.getFragment(pos);
			if(fg != null){
				if(fg.mSutekiDbId > 0 && fg.mCruiseChipId > 0)	onRequestChipInfo(fg.mSutekiDbId, fg.mCruiseChipId, pos);
			}
		}
		
	}
	
	/**
	 * Only LOADER_SUTEKI_PICTURE is built here and any other id gets null, because the updater and
	 * share loaders are started with their own callback objects.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cl = null;

		String sortOrder;
		String selection;
		String[] selectionArgs;
		String[] columns;
		Uri uri;
		switch (id) {
		case LOADER_SUTEKI_PICTURE:
			uri = SutekiData.CONTENT_URI;
			columns = new String[] { "_id", //0
					"chip_id",//1 
					"mark_date",//2
					"net_img_thumbnail",//3 
					"net_img_medium",//4 
					"net_img_src",//5 
					"latitude",//6
					"longitude",//7
					"comment",//8
					"view_count",//9
					"suteki_count",//10
					"suteki_myid",//11
					"create_date", //12
					"up_date",//13
					"star",//14
					"address" };//15

			selection = null;
			selectionArgs = null;
			sortOrder = "mark_date DESC";
			cl = new CursorLoader(this, uri, columns, selection, selectionArgs,
					sortOrder);
			break;
		}

		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Because mPos holds the last selected page, a new cursor keeps the pager on it instead of
		// going back to the first page.
		mPageAdapter.swapCursor(data);
		mPager.setCurrentItem(mPos);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter has to stop using the old cursor here, because the loader is about to close
		// it.
		mPageAdapter.swapCursor(null);
		mPager.setCurrentItem(0);
	}

	
	/**
	 * The updater loader is forced to start as soon as it is created. When it finishes, its record
	 * goes to the page it names and the loader is destroyed, so a later reload of that page starts
	 * fresh.
	 */
	private final LoaderManager.LoaderCallbacks<Bundle> PictureViewSutekiUpdaterCallbacks = new LoaderManager.LoaderCallbacks<Bundle>() {
		
		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			PictureViewSutekiUpdater pvsd = new PictureViewSutekiUpdater(
					PictureViewSutekiActivity.this, args);
			pvsd.forceLoad();
			return pvsd;
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			// Reads the same keys that onRequestChipInfo puts into the loader args.
			SutekiData sd = data
					.getParcelable("sutekidata");
			int pos = data.getInt("pagepos");

			updateView(sd, pos);
			
			getLoaderManager().destroyLoader(loader.getId());
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {

		}
	};

	private final LoaderManager.LoaderCallbacks<Bundle> ShareIntentLoaderCallbacks = new LoaderManager.LoaderCallbacks<Bundle>() {
		@Override
		public Loader<Bundle> onCreateLoader(int id, Bundle args) {
			ShareIntentLoader l = new ShareIntentLoader(PictureViewSutekiActivity.this,args);
			return l;
		}

		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle args) {
			String net,path,title,text,link;
			// When the loader returns null, no activity is started, but the loader is still
			// destroyed.
			if(args != null){
				net = args.getString("net");
				path = args.getString("uri");
				title = args.getString("title");
				text = args.getString("text");
				link = args.getString("link");
				Intent intent = new Intent(getApplicationContext(), ShareIntentActivity.class);
				intent.putExtra("URL", net);
				intent.putExtra("URI", path);
				intent.putExtra("TITLE", title);
				intent.putExtra("TEXT", text);
				intent.putExtra("LINK", link);
				startActivity(intent);
			}
			// A result is handled once: a recreated activity does not get it again.
			getLoaderManager().destroyLoader(LOADER_SHARE_INTENT);
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {

		}
	};


	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Kept current so onLoadFinished can restore the selection.
		mPos = position;
		
	}

	/**
	 * Fetches one chip from the server and refreshes the page at pagePosition. On success the
	 * reply is copied into a new SutekiData with the caller's database id, and loader
	 * LOADER_SUTEKI_UPDATER + pagePosition is restarted. Page 3, for example, uses id 5, and a
	 * second request for the same page replaces the first. On error the page gets a record holding
	 * only its database id.
	 */
	@Override
	public void onRequestChipInfo(final long dbId, final long cruiseChipId, final int pagePosition) {
		Log.d("onRequestChipInfo", "pos:" + pagePosition);
		
		ApiGetChip apiGetChip =  new ApiGetChip(
				app.getApplicationContext(), CruiseConfig.DEV_FLAG ){

			@Override
			protected void ResultOK(String token, ChipData chipData) {
				// Both outcomes pass the returned token to the app, with 0 on success and the
				// error code on failure.
				app.saveToken(token, 0);
				
				SutekiData sd = new SutekiData();
				sd.mId = dbId;
				sd.mCruiseChipId = chipData.mChipId;
				sd.mMarkDate = chipData.mMarkingDate;
				sd.mComment = chipData.mDetail;
				// All three image URLs come from the same thumbnail JSON, keyed by CruiseConfig's
				// small, medium and original names.
				sd.mNetThumbnailPath = JSONUtils326.getString(chipData.mThumbnail, CruiseConfig.THUMBNAIL_S);
				sd.mNetMediumPath = JSONUtils326.getString(chipData.mThumbnail, CruiseConfig.THUMBNAIL_M);
				sd.mNetSrcPath = JSONUtils326.getString(chipData.mThumbnail, CruiseConfig.PICT_ORIGINAL);
				sd.mLatitude = chipData.mLatitude;
				sd.mLongitude = chipData.mLongitude;
				sd.mSutekiCount = chipData.mSutekiCount;
				sd.mSutekiMyId = chipData.mSutekiMyFlag;
				sd.mViewCount = chipData.mViewCount;
				sd.mCreateDate = chipData.mCreateDate;
				sd.mStar = chipData.mStar;
				sd.mUpdate = chipData.mUpdate;

				Bundle args = new Bundle();
				args.putInt("pagepos", pagePosition);
				args.putParcelable("sutekidata", sd);
				getLoaderManager().restartLoader(LOADER_SUTEKI_UPDATER + pagePosition,
						args, PictureViewSutekiUpdaterCallbacks);
				
			}

			@Override
			protected void ResultError(String token, int errCd, String errMsg) {
				app.saveToken(token, errCd);
				// Only mId is set, so every other field of the page shows whatever a new
				// SutekiData holds.
				SutekiData sd = new SutekiData();
				sd.mId = dbId;
				updateView(sd, pagePosition);
			}

		};
		// The request carries the app's ids and token and runs on app.rqueue under
		// TAG_GET_CRUISE_CHIP_INFO. Its result arrives through ResultOK or ResultError.
		apiGetChip.setParam(app.mineniaId, app.themeId, 
				CruiseConfig.CRUISE_MINENIA_ID, CruiseConfig.CRUISE_BOOK_ID, 
				cruiseChipId, null)
				.exec(app.rqueue, app.token, TAG_GET_CRUISE_CHIP_INFO);
	
	}

	/**
	 * Copies a record, together with mLastUpdate, into the Bundle passed to that page fragment's
	 * viewupdate. If the adapter returns no fragment for the position, the record is dropped.
	 */
	private void updateView(SutekiData sd, int pagePosition){
        Log.d("Fragment View Updater", "update pos:" + pagePosition);
        PictureViewSutekiFragment fg =  (PictureViewSutekiFragment)mPageAdapter.getFragment(pagePosition);
        if (fg != null) {
        	Bundle args = new Bundle();
        	args.putLong("SUTEKI_DB_ID", sd.mId);
        	args.putLong("CRUISE_CHIP_ID", sd.mCruiseChipId);
        	args.putString("NET_SMALL_PATH", sd.mNetThumbnailPath);
        	args.putString("NET_MED_PATH", sd.mNetMediumPath);
        	args.putString("NET_SRC_PATH", sd.mNetSrcPath);
        	args.putLong("MARK_DATE", sd.mMarkDate);
        	args.putLong("CREATE_DATE", sd.mCreateDate);
        	args.putLong("UPDATE", sd.mUpdate);
        	args.putDouble("LATITUDE", sd.mLatitude);
        	args.putDouble("LONGITUDE", sd.mLongitude);
        	args.putString("COMMENT", sd.mComment);
        	args.putLong("VIEW_CNT", sd.mViewCount);
        	args.putInt("SUTEKI_CNT", sd.mSutekiCount);
        	args.putLong("SUTEKI_MYID", sd.mSutekiMyId);
        	args.putLong(KEY_LASTUPDATE, mLastUpdate);
        	args.putInt("star", sd.mStar);
        	args.putString("address", sd.mAddress);
            fg.viewupdate(args);
            Log.d("Fragment View Updater", "update called");
        }		
	}

	/**
	 * Collects the share fields and the app picture directory as savedir, then restarts the share
	 * loader so any earlier share request is dropped. forceLoad on the returned loader starts it,
	 * whereas the updater loader forces itself in onCreateLoader.
	 */
	@Override
	public void onShareClick(String path, String net, String title, String text, String link) {

		Bundle args = new Bundle();

		args.putString("path", path);
		args.putString("net", net);

		args.putString("title", title);
		args.putString("text", text);
		args.putString("link", link);
		String saveDir = app.appPictDir.getPath();
		args.putString("savedir", saveDir);
		getLoaderManager().restartLoader(LOADER_SHARE_INTENT, args,
				ShareIntentLoaderCallbacks).forceLoad();

	}

}
