/*
 * Lists the device's MediaStore images in a grid, newest first, and shares them in either single
 * or multi mode. A CursorLoader feeds a SimpleCursorAdapter whose binder fills each item view,
 * tags it with the image's metadata and queues a thumbnail task on a small thread pool. In single
 * mode, tapping a thumbnail opens ShareActivity with that image's data. In multi mode, checkbox
 * states are kept in a map keyed by image id; the share button turns the checked ids into
 * SharedData records, passes them to a ShareLocalSaver loader, then uploads every waiting row and
 * opens MainActivity.
 */
package com.minenia.picturebbs.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evrofen.lib.base.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceGalleryGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder, DeviceGalleryItemView.DeviceGalleryItemListener{
	/**
	 * Two loader ids: the gallery cursor uses this fragment's callbacks and the saver uses
	 * saverCallBacks.
	 */
	private static final int LOADER_DEV_GALLERY = 0;
	private static final int LOADER_SHARE_LOCAL_SAVER = 1;
	private static final int MODE_SINGLE = 0;
	private static final int MODE_MULTI	= 1;

	ContentResolver mResolver;
	GridView mGridView;
	SimpleCursorAdapter mAdapter;
	/**
	 * Check state by image id. It outlives recycled item views, and onCreateLoader clears it
	 * whenever the gallery is reloaded.
	 */
	private Map<Long, Boolean> mCheckMap;
	private ExecutorService mExecutorService;
	private LinearLayout mBottomBar;
	private Button mBtnCheckAll, mBtnClearAll, mBtnShare;
	private TextView mMsgBox;
	private CruiseApp app;
	private int mBottomMargin, mMode = MODE_SINGLE, mThumbnailKind = MediaStore.Images.Thumbnails.MICRO_KIND;
	private MenuItem miMulti, miSingle;

	public static DeviceGalleryGridFragment newInstance() {
		return new DeviceGalleryGridFragment();
	}

	public DeviceGalleryGridFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);	//メニューをフラグメントで使用する場合この宣言が必要
		mCheckMap = new HashMap<Long, Boolean>();
		// Thumbnail tasks run here, up to five at a time. Tasks queued while scrolling wait for a
		// free thread.
		mExecutorService = Executors.newFixedThreadPool(5);	//グリッドビューのスレッド数を５に設定サムネイル取得に使用
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragmnt_device_gallery_grid, container, false);
		mGridView = (GridView) v.findViewById(R.id.gvDeviceGallery);
		mBottomBar =  (LinearLayout) v.findViewById(R.id.loBottomBar);
		// Sets the duration once, so each later animate().y() on the bar slides over 300 ms.
		mBottomBar.animate().setDuration(300);
		mMsgBox    =  (TextView) v.findViewById(R.id.txtMsgBox);
		mBtnCheckAll = (Button)v.findViewById(R.id.btnAllCheck);
		mBtnCheckAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeAllItem(true);
			}
		});
		mBtnClearAll = (Button)v.findViewById(R.id.btnAllClear);
		mBtnClearAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeAllItem(false);
			}
		});
		mBtnShare    = (Button)v.findViewById(R.id.btnShare);
		mBtnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareCheckedItems();
			}
		});
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdown lets queued thumbnail tasks finish but rejects new ones, so nothing may be
		// bound after this.
		mExecutorService.shutdown();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity a     = getActivity();
		app = (CruiseApp)a.getApplication();
		mResolver = a.getContentResolver();
		/** GridViewのサムネイルを決める -----*/
		if(app.displaySize.x / 4 > 290){
			mThumbnailKind = MediaStore.Images.Thumbnails.MINI_KIND;
		}else{
			mThumbnailKind = MediaStore.Images.Thumbnails.MICRO_KIND;
		}

		//最後のアイテムに追加する下余白(dp→px)
		mBottomMargin = (int) (66 * getResources().getDisplayMetrics().density + 0.5f);

		// The binder returns true for the single mapped column, so it does all the binding. The
		// view with id loDeviceGalleryItem must be a DeviceGalleryItemView, because setViewValue
		// casts to it.
		mAdapter = new SimpleCursorAdapter(a, R.layout.device_gallery_item_view, null,
									  new String[]{ MediaStore.Images.Media._ID },
									  new int[]{ R.id.loDeviceGalleryItem }, 0);
		mAdapter.setViewBinder(this);
		mGridView.setAdapter(mAdapter);
		
		LoaderManager lm = getLoaderManager();
		// initLoader reuses an existing gallery loader and its cursor after recreation instead of
		// querying again.
		if (lm != null) lm.initLoader(LOADER_DEV_GALLERY, null, this);
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.device_gallery, menu);
		miSingle = menu.findItem(R.id.action_single);
		miMulti  = menu.findItem(R.id.action_multi);
		// Restores the action icons and bottom bar for the current mode when the menu is rebuilt.
		// In single mode the bar is hidden and placed at the message box's top.
		switch(mMode){
		case MODE_SINGLE:
			miSingle.setIcon(R.drawable.acb_icon_single);
			mBottomBar.setVisibility(View.INVISIBLE);
			mBottomBar.setY(mMsgBox.getY());
			break;
			
		case MODE_MULTI:
			miMulti.setIcon(R.drawable.acb_icon_multi);
			mBottomBar.setVisibility(View.VISIBLE);
			break;		
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
	    switch (item.getItemId()) {
	    case R.id.action_single:
			mMode = MODE_SINGLE;
			miMulti.setIcon(R.drawable.acb_icon_multi_off);
			miSingle.setIcon(R.drawable.acb_icon_single);
			getActivity().getActionBar().setTitle(R.string.title_activity_dev_gallery_single);
			
			// Slides the bar down to the message box's top. Restarting the loader clears the check
			// map and rebinds each item without checkbox or bottom padding.
			mBottomBar.animate().y(mMsgBox.getY());			
			try{
				// restartLoader can throw IllegalStateException if the fragment's state no longer
				// allows loader changes; it is only logged here, and the mode and icons still
				// switch.
				getLoaderManager().restartLoader(LOADER_DEV_GALLERY, null, this);
	    	}catch (IllegalStateException e) { 
				e.printStackTrace();
			}
			
	        break;
	        
	    case R.id.action_multi:
			
			mMode = MODE_MULTI;
			miSingle.setIcon(R.drawable.acb_icon_single_off);
			miMulti.setIcon(R.drawable.acb_icon_multi);
			getActivity().getActionBar().setTitle(R.string.title_activity_dev_gallery_multi);
			
			// Places the bar at the message box's top and then slides it up by its own height, so
			// it ends just above the message box.
			mBottomBar.setY(mMsgBox.getY());
			mBottomBar.setVisibility(View.VISIBLE);
			mBottomBar.animate().y(mMsgBox.getY() - mBottomBar.getHeight());
			
			try{
				getLoaderManager().restartLoader(LOADER_DEV_GALLERY, null, this);
	    	}catch (IllegalStateException e) { 
				e.printStackTrace();
			}

	        break;
	        
	    default:
	        result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	

	/**
	 * Only items currently on screen have views, so only their checkboxes are set directly. Those
	 * setChecked calls also fire the item listener, which writes their ids back into the freshly
	 * cleared map.
	 */
	private void changeAllItem(boolean isChecked){
		int max = mGridView.getChildCount();
		mCheckMap.clear();
		if(isChecked){
			for(int i=0; i<max; i++){
				((DeviceGalleryItemView)mGridView.getChildAt(i)).mCkb.setChecked(true);
			}
			// When checking all, every image with a location is marked in the map, including ones
			// off screen. A pair at 0,0 or with either value null is left out; for example, 35.6
			// and 0 is included.
			Cursor c = app.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID },
					new StringBuilder().append('(')
						.append(MediaStore.Images.Media.LATITUDE).append(" !=0 OR ")
						.append(MediaStore.Images.Media.LONGITUDE).append(" !=0) AND (")
						.append(MediaStore.Images.Media.LATITUDE).append(" IS NOT NULL AND ")
						.append(MediaStore.Images.Media.LONGITUDE).append(" IS NOT NULL)")
					.toString(), null, null);

			// With a null cursor, only the visible items set just above stay marked.
			if(c == null) return;
			for(boolean isExsist = c.moveToFirst(); isExsist; isExsist = c.moveToNext()){
				mCheckMap.put(c.getLong(0), true);
			}
			c.close();

		}else{
			for(int i=0; i<max; i++){
				((DeviceGalleryItemView)mGridView.getChildAt(i)).mCkb.setChecked(false);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Log.d(getClass().getSimpleName(), "onCreateLoad");
		CursorLoader cur = null;
		// Only the gallery id is handled here. The saver loader is created by saverCallBacks, and
		// any other id gets null.
		if (loaderId == LOADER_DEV_GALLERY) {
			Uri 	uri  = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] proj = { MediaStore.Images.Media._ID,
							  MediaStore.Images.Media.DATE_TAKEN,
							  MediaStore.Images.Media.LATITUDE,
							  MediaStore.Images.Media.LONGITUDE,
							  MediaStore.Images.Media.ORIENTATION };
			String sel    = null;
			String[] selArg = null;
			String  sort  = MediaStore.Images.Media.DATE_TAKEN + " DESC";
			Activity a    = getActivity();
			// Returns null instead of a loader when the activity is gone or finishing.
			if(a!=null && !a.isFinishing())
				cur = new CursorLoader(getActivity(), uri, proj, sel, selArg, sort);
			mCheckMap.clear();	//idとcheckを保存しているのでロードし直したときに消している
			if(cur != null)
				cur.setUpdateThrottle(4000); //Observerが呼ばれる最小間隔
		}
		return cur;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		Log.d(getClass().getSimpleName(), "onLoad Finished");
		// swapCursor does not close the previous cursor; the CursorLoader owns and closes it.
		mAdapter.swapCursor(c);
		if(mMode == MODE_SINGLE)
			mMsgBox.setText(R.string.msg_gallery_one);
		else
			mMsgBox.setText(R.string.msg_gallery_multi);
		mMsgBox.requestFocus();	//フォーカスが当たっていないと3枚選択した後スクロールして２枚目を選択すると下が止まっている

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(getClass().getSimpleName(), "onLoaderRest");
		// Drops the adapter's cursor reference before the loader closes it.
		mAdapter.swapCursor(null);
	}

	@Override
	public boolean setViewValue(View v, Cursor c, int colPos) {
		DeviceGalleryItemView dgi = ((DeviceGalleryItemView)v);
		dgi.setDeviceGalleryItemListener(DeviceGalleryGridFragment.this);	//リスナーセット
		// Column indexes follow the projection in onCreateLoader: 0 _ID, 1 DATE_TAKEN, 2 LATITUDE,
		// 3 LONGITUDE, 4 ORIENTATION.
		long id = c.getLong(0);
		int rotate = c.getInt(4);
		// The tags stored on the frame are what onDeviceGalleryThumbnailClick reads back when this
		// frame is tapped.
		dgi.mFrame.setTag(R.string.TAG_ID, Long.valueOf(id));
		dgi.mFrame.setTag(R.string.TAG_DATE_TAKEN, Long.valueOf(c.getLong(1)));
		dgi.mFrame.setTag(R.string.TAG_LATITUDE , Double.valueOf(c.getDouble(2)));
		dgi.mFrame.setTag(R.string.TAG_LONGITUDE, Double.valueOf(c.getDouble(3)));
		dgi.mFrame.setTag(R.string.TAG_ROTATE, Integer.valueOf(rotate));
		dgi.mImg.setTag(Long.valueOf(id));
		// Clears the recycled view's old picture before the new thumbnail task is queued.
		dgi.mImg.setImageBitmap(null);
		mExecutorService.execute(new SetThumbnailThred(mResolver, id, rotate, mThumbnailKind, dgi.mImg));

		int pos = c.getPosition();
		// Only the last item gets the extra bottom space, and only in multi mode. For example,
		// with 20 images the item at position 19 gets mBottomMargin both as padding and as
		// mAddMargin in its onMeasure.
		if(mMode == MODE_MULTI && (c.getCount() == pos + 1)){
			//底に追加アイテムの追加
			dgi.mAddMargin = mBottomMargin;
			dgi.setPadding(0, 0, 0, mBottomMargin);
		}else{
			// Reset because views are recycled, so a former last item would otherwise keep its
			// extra height.
			dgi.mAddMargin = 0;
			dgi.setPadding(0, 0, 0, 0);
		}


		// The tag must hold the new id before setChecked runs, because setChecked can fire the
		// checked-change listener, which reports the id read from this tag.
		dgi.mCkb.setTag(Long.valueOf(id));
		if(mMode == MODE_MULTI){
			dgi.mCkb.setEnabled(true);
			Boolean ckb = mCheckMap.get(id);
			// Ids missing from the map show as unchecked. If the state changes, the listener
			// writes the same value back into the map.
			dgi.mCkb.setChecked( (ckb!=null && ckb)?true:false );
			dgi.mCkb.setVisibility(View.VISIBLE);
		}else{
			dgi.mCkb.setEnabled(false);
			// In single mode the checkbox is hidden and disabled.
			dgi.mCkb.setVisibility(View.GONE);
		}
		return true;
	}

	
	@Override
	public void onDeviceGalleryThumbnailClick(View v) {
		//共有シングルモードのみ

		if(mMode == MODE_SINGLE){
			// These values come from the tags set in setViewValue and are forwarded under the same
			// string-resource keys.
			long id   = ((Long) v.getTag(R.string.TAG_ID)).longValue();
			long date = ((Long) v.getTag(R.string.TAG_DATE_TAKEN)).longValue();
			double lat = ((Double) v.getTag(R.string.TAG_LATITUDE)).doubleValue();
			double lon = ((Double) v.getTag(R.string.TAG_LONGITUDE)).doubleValue();
			int orientation  = ((Integer) v.getTag(R.string.TAG_ROTATE)).intValue();
			Intent i = new Intent(getActivity().getApplicationContext(), ShareActivity.class);

			i.putExtra(getString(R.string.TAG_ID), id);
			i.putExtra(getString(R.string.TAG_DATE_TAKEN), date);
			i.putExtra(getString(R.string.TAG_LATITUDE), lat);
			i.putExtra(getString(R.string.TAG_LONGITUDE), lon);
			i.putExtra(getString(R.string.TAG_ROTATE), orientation);
			i.putExtra("MODE", ShareActivity.MODE_GALLERY);
			startActivity(i);
		}
	}

	@Override
	public void onDeviceGalleryCheckedChanged(long id, boolean isChecked) {
		//共有マルチモードのみ
		mCheckMap.put(Long.valueOf(id), Boolean.valueOf(isChecked));
	}

	private void shareCheckedItems(){
		List<SharedData> shareList = new ArrayList<SharedData>();
		String[] proj = new String[] { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.LATITUDE,
				MediaStore.Images.Media.LONGITUDE };

		// HashMap order is unspecified, so the list order does not follow the grid. Ids mapped to
		// false are skipped.
		for(Long id : mCheckMap.keySet()){
			Boolean ckb = mCheckMap.get(id);
			if(ckb!=null && ckb){

				Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.longValue());
				Cursor c = app.getContentResolver().query(uri, proj, null, null, null);

				// An image removed since it was checked gives a null or empty cursor and is left
				// out of the list.
				if(c==null) continue;
				if(c.moveToFirst()){
					SharedData sd = new SharedData();
					sd.mGalleryId = c.getLong(0);
					sd.mMarkDate  = c.getLong(1);
					sd.mLatitude  = c.getDouble(2);
					sd.mLongitude = c.getDouble(3);
					// New records start as waiting to be added; onLoadFinished later selects
					// records by this status.
					sd.mUpStatus  = SharedData.UPSTATUS_WAITING_ADD;
					shareList.add(sd);
				}
				c.close();
			}
		}

		String savePath = app.appPictDir.getPath();
		Bundle b = new Bundle();
		b.putInt("mode", ShareActivity.MODE_GALLERY);
		b.putString("savepath", savePath);
		// The cast holds because shareList was created as an ArrayList.
		b.putParcelableArrayList("sharelist", (ArrayList<SharedData>)shareList);

		// restartLoader discards any previous saver, so each tap starts a new save. An empty
		// selection still runs the saver with an empty list.
		getLoaderManager().restartLoader(LOADER_SHARE_LOCAL_SAVER, b, saverCallBacks);
	}

	private final LoaderManager.LoaderCallbacks<Bundle> saverCallBacks = new LoaderManager.LoaderCallbacks<Bundle>(){

		@Override
		public Loader<Bundle> onCreateLoader(int loaderId, Bundle args) {
			ShareLocalSaver saver = null;
			Activity activity = getActivity();
			if (activity != null) {
				saver = new ShareLocalSaver(activity, args);
				// A Loader does nothing until it is started, and forceLoad starts this one at
				// once.
				saver.forceLoad();
			}
			return saver;
		}
		
		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle result) {
			Activity activity = getActivity();
			if(activity!=null){
				ApiCruiseShare api = new ApiCruiseShare(activity, CruiseConfig.USER_AGENT, CruiseConfig.DEV_FLAG);
				Context c = activity.getApplicationContext();
				Uri shareUri = SharedData.CONTENT_URI;
				String[] proj = { "_id", "mark_date",
								  "comment", "latitude",
								  "longitude", "dev_img_src",
								  "dvt_img_thumbnail",
								  "dev_img_medium", "create_date" };
				// Selects every row still waiting to be added, including rows left from earlier
				// runs, not only this batch.
				String sel = "up_status=" + String.valueOf(SharedData.UPSTATUS_WAITING_ADD);
				String sortOrder = "mark_date DESC";
				Cursor shareCur = c.getContentResolver().query(shareUri, proj, sel, null, sortOrder);

				for(boolean isExsist = shareCur.moveToFirst(); isExsist; isExsist = shareCur.moveToNext()){
					// Index mapping: setData gets _id, mark_date, comment, latitude, longitude and
					// create_date (index 8). setFilePath gets indexes 5 to 7 in the projection's
					// order.
					api.setAuth(app.mineniaId, app.themeId, app.token)
							.setData(shareCur.getLong(0), shareCur.getLong(1),
									 shareCur.getString(2), shareCur.getDouble(3),
									 shareCur.getDouble(4), shareCur.getLong(8))
							.setFilePath(shareCur.getString(5), shareCur.getString(6), shareCur.getString(7))
							.execute();
				}
				shareCur.close();
				//処理が終わったらMainActivityに飛ぶ
				Intent i = new Intent(c, MainActivity.class);
				// After queuing the uploads, opens the main screen on the user's shared-pictures
				// page.
				i.putExtra(MainActivity.KEY_MAIN_PAGE, MainActivity.PAGE_MY_SHARED);
				startActivity(i);
			}
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
		}
		
	};


}
