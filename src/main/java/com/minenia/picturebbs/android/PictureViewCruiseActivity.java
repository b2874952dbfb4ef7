/*
 * Shows cruise pictures from a content provider as swipeable pages, one fragment per row, inside a
 * ViewPager. A CursorLoader reads the rows in an order picked by the display mode, and the adapter
 * takes the cursor before the pager jumps to the remembered page. Reload fetches chip data from
 * the network for the current page and passes it through a per-page updater loader, and that
 * loader's result is pushed into the page's fragment. Sharing goes through a second loader that
 * prepares the image before starting the share activity, and the report menu item sends a
 * violation report for the current page.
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
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.minenia.lib.ApiGetChip;
import com.minenia.lib.ApiReportViolation;
import com.minenia.lib.ChipData;
import com.minenia.lib.ShareIntentActivity;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;

public class PictureViewCruiseActivity extends Activity implements 
								LoaderManager.LoaderCallbacks<Cursor>, 
								ViewPager.OnPageChangeListener, 
								PictureViewCruisePageAdapter.CruisePageAdapterListener,
								PictureViewCruiseFragment.PictureViewCruiseFragmentListener{

	/**
	 * Request tags passed to exec for the chip lookup and the violation report.
	 */
	private static final String TAG_GET_CRUISE_CHIP_INFO = "GET_CRUISE_CHIP_INFO";
	private static final String TAG_REPORT_VIOLATION = "REPORT_VIOLATION";
	
	/**
	 * These keys serve both the launching intent's extras and the saved instance state, and
	 * KEY_LASTUPDATE is also placed in the bundle sent to each fragment.
	 */
	static final String KEY_MODE = "mode";
	static final String KEY_LASTUPDATE = "lastUpdate";
	
	/**
	 * Updater loaders use LOADER_CRUISE_UPDATER + page position as their id, so page 0 gets id 2
	 * and page 4 gets id 6, and none of them collide with ids 0 or 1.
	 */
	private static final int LOADER_CRUISE_PICTURE = 1;
	private static final int LOADER_CRUISE_UPDATER = 2;
	private static final int LOADER_SHARE_INTENT = 0;
	
	private ViewPager mPager;
	private PictureViewCruisePageAdapter mPageAdapter;
	private int mPvMode;
	long mLastUpdate;
	/**
	 * Page to show once the cursor arrives. onPageSelected keeps it current, so a fresh cursor
	 * leaves the user on the same page.
	 */
	int mPos;
	private CruiseApp app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_view);
		getActionBar().setHomeButtonEnabled(true);
		
		// On first launch the values come from the intent, and after recreation they come from
		// saved state. The defaults are POS_INI, 0 and MODE_POST.
		if(savedInstanceState == null){
			Intent i = getIntent();
			mPos = i.getIntExtra(PictureViewCruisePageAdapter.KEY_POS, PictureViewCruisePageAdapter.POS_INI);
			mLastUpdate = i.getLongExtra(KEY_LASTUPDATE, 0);
			mPvMode = i.getIntExtra(KEY_MODE, CruiseGalleryFragment.MODE_POST);
		}else{
			mPos = savedInstanceState.getInt(PictureViewCruisePageAdapter.KEY_POS, PictureViewCruisePageAdapter.POS_INI);
			mLastUpdate = savedInstanceState.getLong(KEY_LASTUPDATE, 0);
			mPvMode = savedInstanceState.getInt(KEY_MODE, CruiseGalleryFragment.MODE_POST);
		}
		
		app = (CruiseApp)getApplication();
		FragmentManager fm = getFragmentManager();
		mPageAdapter = new PictureViewCruisePageAdapter(fm, this, mLastUpdate);
		mPager = (ViewPager)findViewById(R.id.vpPictureView);
		mPager.setOnPageChangeListener(this);
		mPager.setAdapter(mPageAdapter);
		
		LoaderManager lm = getLoaderManager();
		lm.initLoader(LOADER_CRUISE_PICTURE, null, this);
		// The share loader is registered here with no arguments so that a share load surviving
		// recreation is reattached to these callbacks.
		lm.initLoader(LOADER_SHARE_INTENT, null, ShareIntentLoaderCallbacks);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The pager's live item is saved here, and onCreate reads it back as mPos.
		outState.putInt(PictureViewCruisePageAdapter.KEY_POS, mPager.getCurrentItem());
		outState.putLong(KEY_LASTUPDATE, mLastUpdate);
		outState.putInt(KEY_MODE, mPvMode);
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
		boolean ret_value;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			ret_value = true;
        break;
		case R.id.action_reload:
			reload();
			ret_value = true;
		break;
		case R.id.action_no_good:
			reportViolation();
			ret_value = true;
		break;		
		default:
			ret_value = super.onOptionsItemSelected(item);
		}
		return ret_value;
	}
	
	/**
	 * Only a page whose fragment is alive and holds positive local and chip ids can be refreshed.
	 * Otherwise the menu action does nothing.
	 */
	private void reload(){
		if(mPager != null){
			int pos = mPager.getCurrentItem();
			
			// getFragment can return null when the page at pos has not been created.
			PictureViewCruiseFragment fg = (PictureViewCruiseFragment)mPageAdapter.getFragment(pos);
			if(fg!=null && fg.mCruiseId >0 && fg.mCruiseChipId > 0 ){
				onRequestChipInfo(fg.mCruiseId, fg.mCruiseChipId, pos);
			}
		}
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int loaderid, Bundle data) {
		CursorLoader cl = null;
		// Only the picture loader is served by these callbacks, because the updater and share
		// loaders have their own. Any other id yields null.
		if(loaderid == LOADER_CRUISE_PICTURE){
			String[] projection = {"_id", 
					"chip_id",
					"mark_date",
					"net_img_thumbnail", 
					"net_img_medium", 
					"net_img_src",
					"latitude", 
					"longitude",
					"comment",
					"view_count",
					"suteki_count",
					"suteki_myid",
					"create_date",
					"up_date",
					"star",
					"address",
					"share_minenia_id"
			};
			
			String sort ;
			
			// sort order depends on the display mode
			switch(mPvMode){
			case CruiseGalleryFragment.MODE_TAKE:
				sort  = "mark_date DESC";
			break;
			
			case CruiseGalleryFragment.MODE_SUTEKI:
				sort= "suteki_count DESC";
			break;
			
			case CruiseGalleryFragment.MODE_VIEW:
				sort= "view_count DESC";
			break;
			
			default:
				sort = "create_date DESC";	
			break;
			}
			
			cl = new CursorLoader(this, 
					CruiseData.CONTENT_URI, 
					projection, 
					null, 
					null, 
					sort);
	
		}
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The cursor must be in the adapter before setCurrentItem, or the pager has no pages to
		// move to.
		mPageAdapter.swapCursor(cursor);
		mPager.setCurrentItem(mPos);	
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mPageAdapter.swapCursor(null);
		mPager.setCurrentItem(0);

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// 現在表示しているページの位置を保存
		mPos = position;

	}


	@Override
	public void onRequestChipInfo(final long dbId, long cruiseChipId, final int pagePosition) {
		Log.d("onRequestChipInfo","pos:" + pagePosition);
		ApiGetChip apiGetChip = new ApiGetChip(app.getApplicationContext(), CruiseConfig.DEV_FLAG){
			@Override
			protected void ResultOK(String token, ChipData chipData) {
				// A successful reply stores the new token with error code 0. The chip fields are
				// then copied into a CruiseData, and the thumbnail JSON supplies the small, medium
				// and original image paths.
				app.saveToken(token, 0);
				
				CruiseData cd = new CruiseData();
				cd.mId = dbId;
				cd.mCruiseChipId = chipData.mChipId;
				cd.mMarkDate = chipData.mMarkingDate;
				cd.mComment = chipData.mDetail;
				cd.mNetThumbnailPath = JSONUtils326.getString(chipData.mThumbnail, CruiseConfig.THUMBNAIL_S);
				cd.mNetMediumPath = JSONUtils326.getString(chipData.mThumbnail, CruiseConfig.THUMBNAIL_M);
				cd.mNetSrcPath = JSONUtils326.getString(chipData.mThumbnail, CruiseConfig.PICT_ORIGINAL);
				cd.mLatitude = chipData.mLatitude;
				cd.mLongitude = chipData.mLongitude;
				cd.mSutekiCount = chipData.mSutekiCount;
				cd.mSutekiMyId = chipData.mSutekiMyFlag;
				cd.mViewCount = chipData.mViewCount;
				cd.mCreateDate = chipData.mCreateDate;
				cd.mStar = chipData.mStar;
				cd.mUpdate = chipData.mUpdate;
				cd.mShareUserId = chipData.mOwnerId;
				
				Bundle bundle = new Bundle();
				bundle.putInt("pagepos", pagePosition);
				bundle.putParcelable("cruisedata", cd);
				// Each page has its own loader id, so refreshes of different pages run side by
				// side. restartLoader on the same page replaces that page's earlier update.
				PictureViewCruiseActivity.this.getLoaderManager().restartLoader( LOADER_CRUISE_UPDATER + pagePosition, bundle, PictureViewCruiseUpdaterCallbacks);	
			}

			@Override
			protected void ResultError(String token, int errCd, String errMsg) {
				// On error, no loader runs. A CruiseData carrying only the local id goes straight
				// to the fragment.
				app.saveToken(token, errCd);
				CruiseData cd = new CruiseData();
				cd.mId = dbId;
				updateView(cd, pagePosition);
			}
			
		};
		
		apiGetChip
		.setParam (app.mineniaId, 
				app.themeId, 
				CruiseConfig.CRUISE_MINENIA_ID, 
				CruiseConfig.CRUISE_BOOK_ID, 
				cruiseChipId, 
				null)
		.exec(app.rqueue, app.token,TAG_GET_CRUISE_CHIP_INFO);

		
	}

	private final LoaderManager.LoaderCallbacks<Bundle> PictureViewCruiseUpdaterCallbacks 
		= new LoaderManager.LoaderCallbacks<Bundle>() {
			@Override
			public Loader<Bundle> onCreateLoader(int id, Bundle bundle) {
				PictureViewCruiseUpdater updater = new PictureViewCruiseUpdater(PictureViewCruiseActivity.this, bundle); 
				// forceLoad starts the work as soon as the loader is created.
				updater.forceLoad();
				return updater;
			}

			@Override
			public void onLoadFinished(Loader<Bundle> loader, Bundle bundle) {
				// The result bundle uses the same "cruisedata" and "pagepos" keys as the request
				// bundle built in onRequestChipInfo.
				CruiseData cd = (CruiseData) bundle.getParcelable("cruisedata"); 
				int pos =  bundle.getInt("pagepos");
				
				updateView(cd, pos);
				
				// Destroying the loader after delivery frees the page's id and keeps the same
				// result from being delivered again.
				getLoaderManager().destroyLoader(loader.getId());
			}

			@Override
			public void onLoaderReset(Loader<Bundle> loader) {
			}
};
	/**
	 * Flattens a CruiseData into the keys the fragment reads in viewupdate. The last-update value
	 * comes from the activity, not from cd. The update is skipped when the page's fragment no
	 * longer exists, for example after it is scrolled away.
	 */
	private void updateView(CruiseData cd, int pagePosition){
		Log.d("Fragment View Updater", "update pos:"+  pagePosition);
		PictureViewCruiseFragment fg = (PictureViewCruiseFragment)mPageAdapter.getFragment(pagePosition);
		if(fg != null){
			Bundle bundle = new Bundle();
			bundle.putLong("CRUISE_ID", cd.mId);
			bundle.putLong("CRUISE_CHIP_ID", cd.mCruiseChipId);
			bundle.putString("NET_SMALL_PATH", cd.mNetThumbnailPath);
			bundle.putString("NET_MED_PATH", cd.mNetMediumPath);
			bundle.putString("NET_SRC_PATH", cd.mNetSrcPath);
			bundle.putLong("MARK_DATE", cd.mMarkDate);
			bundle.putLong("CREATE_DATE", cd.mCreateDate);
			bundle.putLong("UPDATE", cd.mUpdate);
			bundle.putDouble("LATITUDE", cd.mLatitude);
			bundle.putDouble("LONGITUDE", cd.mLongitude);
			bundle.putString("COMMENT", cd.mComment);
			bundle.putLong("VIEW_CNT", cd.mViewCount );
			bundle.putInt("SUTEKI_CNT", cd.mSutekiCount);
			bundle.putLong("SUTEKI_MYID", cd.mSutekiMyId);
			bundle.putLong(KEY_LASTUPDATE, mLastUpdate);
			bundle.putInt("STAR", cd.mStar);
			bundle.putString("ADDRESS", cd.mAddress);
			bundle.putString("SHAREUSER_ID", cd.mShareUserId);
			fg.viewupdate(bundle);
			Log.d("Fragment View Updater", "update called");
		}
	}
	/**
	 * A report needs a live fragment with a positive chip id. Both outcomes show a toast and save
	 * the returned token with its error code.
	 */
	private void reportViolation(){
		if(mPager != null){
			int pos = mPager.getCurrentItem();
			PictureViewCruiseFragment fg = (PictureViewCruiseFragment)mPageAdapter.getFragment(pos);
			if(fg != null && fg.mCruiseChipId > 0){
				ApiReportViolation apiRepoViolation = new ApiReportViolation(getApplicationContext(), CruiseConfig.DEV_FLAG){
					@Override
					protected void ResultOK(String token) {
						super.ResultOK(token);
						Toast.makeText(PictureViewCruiseActivity.this.getApplicationContext(), R.string.minenia_lib_report_violation, Toast.LENGTH_LONG).show();
						app.saveToken(token, 0);
					}

					@Override
					protected void ResultError(String token, int errCd, String errMsg) {
						super.ResultError(token, errCd, errMsg);
						Toast.makeText(PictureViewCruiseActivity.this.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
						app.saveToken(token, errCd);
					}
				};
				// The reported user is REPORT_NAME followed by the owner id. The title joins the
				// comment and the medium image URL on two lines.
				String shareUser = CruiseConfig.REPORT_NAME + fg.mShareUserId;
				String title = fg.mComment +"\n"+fg.mNetMediumPath;
				apiRepoViolation.setParam(app.mineniaId, 
						app.themeId, 
						CruiseConfig.CRUISE_MINENIA_ID, 
						fg.mCruiseChipId, 
						title, 
						shareUser)
				.exec(app.rqueue, app.token, TAG_REPORT_VIOLATION);
			}
		}
	}

	@Override
	public void onShareClick(String imagePath, String imageNet, String title, String text, String link) {
		Bundle args = new Bundle();
		args.putString("path", imagePath);
		args.putString("net", imageNet);
		args.putString("title", title);
		args.putString("text", text);
		args.putString("link", link);
		String saveDir = app.appPictDir.getPath();
		args.putString("savedir", saveDir);
		getLoaderManager().restartLoader(LOADER_SHARE_INTENT, args, ShareIntentLoaderCallbacks).forceLoad();
		
	}
	
	private final LoaderManager.LoaderCallbacks<Bundle> ShareIntentLoaderCallbacks 
		= new LoaderManager.LoaderCallbacks<Bundle>() {
				@Override
				public Loader<Bundle> onCreateLoader(int id, Bundle bundle) {
					ShareIntentLoader loader = new ShareIntentLoader(PictureViewCruiseActivity.this, bundle); 
					return loader;
				}

				@Override
				public void onLoadFinished(Loader<Bundle> loader, Bundle bundle) {
					// A null result starts no share activity, but the loader is still destroyed
					// below.
					if(bundle != null){
						String url = bundle.getString("net");
						String uri = bundle.getString("uri");
						String title =  bundle.getString("title");
						String text	= bundle.getString("text");
						String link = bundle.getString("link");
						
						// The loader's "uri" entry goes out next to the original network URL,
						// using the upper-case extra names.
						Intent intent = new Intent(getApplicationContext(), ShareIntentActivity.class);
						intent.putExtra("URL", url)	;
						intent.putExtra("URI", uri)	;
						intent.putExtra("TITLE", title)	;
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
}
