/*
 * Shows the user's shared pictures in a pull-to-refresh grid, fed by a CursorLoader over
 * SharedData rows with the newest mark_date first. A pull refresh pages through the remote chip
 * list API: syncServerData requests one block and hands it to a ShareSyncSaver loader. When that
 * loader finishes, it calls syncServerData for the next block, until a short block or the last
 * index ends the chain. A full reload is handed to SharedDbUpdateService, and while it runs the
 * reload menu stays disabled and the count message is deferred. Thumbnails come from a local file
 * first, then from the network, and network images are saved locally through a
 * ShareNetToLocalSaver loader.
 */
package com.minenia.picturebbs.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.minenia.lib.ApiChipList;
import com.minenia.lib.ChipListData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.evrofen.lib.base.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's ViewBinder, so setViewValue fills every grid cell. It also receives item
 * taps from SharedItemView and button presses from the retry dialogs, which target this fragment.
 */
public class MySharedGalleryFragment extends Fragment
		implements SimpleCursorAdapter.ViewBinder, SharedItemView.SharedItemListener, MyDialogFragment.MyDialogListener {

	//SHARE MODE
	static final int MODE_TIMELINE = 0;
	/**
	 * mMode is passed to every item view; in this class it is only ever assigned MODE_TIMELINE.
	 */
	static final int MODE_SUTEKI= 1;

	//TAG
	static final String TAG_API_SHARED_CHIP_LIST = "API_SHARED_CHIP_LIST";
	/**
	 * Dialog tags used when showing retry dialogs; onDialogClicked compares against them to choose
	 * the action for the pressed button.
	 */
	static final String TAG_RETRY_ADD_DIALOG = "RETRY_ADD_DIALOG";
	static final String TAG_RETRY_EDIT_DIALOG = "RETRY_EDIT_DIALOG";
	static final String TAG_RETRY_DEL_DIALOG = "RETRY_DEL_DIALOG";
	static final String TAG_RETRY_TIMEOUT_DIALOG = "RETRY_TIMEOUT_DIALOG";
	
	//KEY
	private static final String KEY_SHARE_ID = "SHARE_ID";
	/**
	 * Bundle keys for the dialog params, holding the share row id and the cruise chip id of the
	 * tapped item.
	 */
	private static final String KEY_CRUISE_CHIP_ID = "CRUISE_CHIP_ID";

	//UPDATE COUNT
	private static final int DEFAULT_UPDATE_COUNT = 30;
	/**
	 * A pull refresh asks for blocks of DEFAULT_UPDATE_COUNT, capped at DEFAULT_LAST_INDEX. With
	 * start 1, block 30 and last 30, the first reply is marked finished because 1 + 30 > 30, so
	 * normally only one request is made.
	 */
	private static final int DEFAULT_BACKGROUND_SYNC_BLOCK = 20;
	private static final int DEFAULT_LAST_INDEX = 30;
	
	//LOADER NUMBER
	private static final int LOADER_MY_SHARED_GALLERY = 0;
	/**
	 * Loader ids; restartLoader with the same id replaces the loader already registered under that
	 * id.
	 */
	private static final int LOADER_MY_SHARED_SYNC = 1;
	private static final int LOADER_SHARE_NET_TO_LOCAL_SAVER = 2;
	
	//REQUEST CODE
	private static final int REQ_EDIT = 101;
	
	/* MEMBER    ---------------------------------------------------- */
	private CruiseApp app;
	private ImageLoader mImageLoader;
	private MenuItem mMiCruise;
	private MenuItem mMiMyPage;
	private MenuItem mMiReload;
	SimpleCursorAdapter mAdapter;
	ContentResolver mResolver;
	FrameLayout loGalleryFrame;
	/**
	 * Last index for the next pull refresh; 0 means no cap, so paging continues until a block
	 * comes back short.
	 */
	private int mUpdateLastIndex;
	int mMode;
	TextView txMyPageMsg;
	PullToRefreshGridView mGridView;
	ProgressBar mPgbListUpdate;
	/**
	 * Set only while a pull refresh is in progress; closeRefreshView clears it, and a non-null
	 * value means the refresh spinner is still showing.
	 */
	PullToRefreshBase<GridView> mRefreshView;
	private String mFinMsg;
	private String mProgressMsg;
	private String mCancelMsg;
	/**
	 * Set when the gallery loader finishes while the update service is running, so the next finish
	 * after the service stops shows the count message with a 3000 ms delay instead of at once.
	 */
	private boolean mDelayMsgFlg;
	/**
	 * Writes the item count or the empty message. getString throws IllegalStateException once the
	 * fragment is detached, which can happen before a delayed post runs, so that exception is
	 * caught here.
	 */
	private final Runnable delayMsg = new Runnable() {
		@Override
		public void run() {
			try {
				int count = mAdapter.getCount();
				String msgTxt = (count > 0)
						? getString(R.string.msg_shared_page, count)
						: getString(R.string.msg_shared_page_zero);
				txMyPageMsg.setText(msgTxt); 
				txMyPageMsg.requestFocus();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	};


	/* FUNCTION  ---------------------------------------------------- */
	public static MySharedGalleryFragment newInstance() {
		return new MySharedGalleryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ActionBarの独自メニューを読み込むようにする
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vFg = inflater.inflate(R.layout.fragment_mypage, container, false);
		loGalleryFrame = (FrameLayout) vFg.findViewById(R.id.loGalleryFrame);
		txMyPageMsg = (TextView) vFg.findViewById(R.id.tx_mypage_msg_boad);

		//SHARE後のリスト差分更新件数を設定
		mUpdateLastIndex = DEFAULT_LAST_INDEX;
						
		// Set up Gridview
		mGridView = (PullToRefreshGridView) vFg.findViewById(R.id.gvGallery);
		mGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		//プルリフレッシュ処理
		mGridView.setOnRefreshListener(
			new PullToRefreshBase.OnRefreshListener<GridView>() {
				@Override
				public void onRefresh(PullToRefreshBase<GridView> refreshView) {
					//きりのよい数字で再度更新呼び出し
					mMiReload.setEnabled(false);
					// Any refresh view left from an earlier pull is released first; note that
					// closeRefreshView re-enables the reload item that was just disabled.
					if (mRefreshView != null)
						closeRefreshView();
					mRefreshView = refreshView;
					mRefreshView.setKeepScreenOn(true);
					// Starts at item 1 with a block of 30, up to mUpdateLastIndex. After a menu
					// reload this is 0, so this pull runs uncapped; the next line restores the cap
					// for later pulls.
					syncServerData(1, DEFAULT_UPDATE_COUNT, mUpdateLastIndex, true);
					mUpdateLastIndex = DEFAULT_LAST_INDEX;
				}
			}
		);
		
		// Set up Progress Bar
		mPgbListUpdate = (ProgressBar) vFg.findViewById(R.id.pgbListUpdate);
		// Stays 0 until the cursor loader reports how many rows exist.
		mPgbListUpdate.setMax(0);
		
		//Default
		mMode = MODE_TIMELINE;
		
		return vFg;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final Activity activity = getActivity();
		app = (CruiseApp)activity.getApplication();
		mImageLoader = ImageLoader.getInstance();
		mResolver = activity.getContentResolver();
		
		// Create an empty adapter we will use to display the loaded data.
		mAdapter = new SimpleCursorAdapter(activity, R.layout.item_shared_view, null,
				new String[] { "_id" }, new int[] { R.id.loSharedItemView }, 0);
		// Only the "_id" column is mapped, to loSharedItemView; it merely triggers setViewValue,
		// which reads the whole row by column index.
		mAdapter.setViewBinder(this);
		mGridView.setAdapter(mAdapter);
		
		//ImageLoader PauseOnScrollListener
		mGridView.setOnScrollListener(new PauseOnScrollListener(mImageLoader, false, false));


		//messages
		mFinMsg = getString(R.string.block_loading_finish);
		mProgressMsg = getString(R.string.block_loading, 0, 1);
		mCancelMsg = getString(R.string.block_loading_cancel);
		mDelayMsgFlg = false;

		//Initialize LoaderManager
		LoaderManager loaderManager = getLoaderManager();
		
		//Initialize Loader
		//init SQLite Loader
		loaderManager.initLoader(
				LOADER_MY_SHARED_GALLERY, null,
				new  LoaderManager.LoaderCallbacks<Cursor>(){
					@Override
					public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
						//create loader
						Uri uri = SharedData.CONTENT_URI;
						// setViewValue reads these columns by position (0 to 9), so their order
						// must not change.
						String[] projection = {
								"_id",
								"link_chip_id",
								"chip_id",
								"up_status",
								"mark_date",
								"comment",
								"dvt_img_thumbnail",
								"net_img_thumbnail",
								"view_count",
								"suteki_count",
						};
						String sortOrder = "mark_date DESC";
						return new CursorLoader(activity, uri, projection, null, null, sortOrder);
					}
				
					@Override
					public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
						mAdapter.swapCursor(cursor);
						// The progress bar's maximum follows the number of local rows.
						mPgbListUpdate.setMax(mAdapter.getCount());

						// While the update service runs, the count message is held back so it does
						// not overwrite the service's progress text.
						if (app != null && app.isServiceRunning(SharedDbUpdateService.class.getCanonicalName())) {
							mDelayMsgFlg = true;
						}
						else {
							long delayMills = 0;
							if (mDelayMsgFlg) {
								delayMills = 3000;
								mDelayMsgFlg = false;
							}
							// The delay also gives the last progress message time to stay visible.
							// After the message is posted, the page is saved as the current MyPage
							// only when rows exist and it is not already current.
							new Handler().postDelayed(delayMsg, delayMills);
						}
						
						//MyPage状態保管
						if (mAdapter.getCount() > 0 && app != null && app.myPageCurrent != MainActivity.PAGE_MY_SHARED)
							app.saveMyPage(MainActivity.PAGE_MY_SHARED);
					}
				
					@Override
					public void onLoaderReset(Loader<Cursor> loader) {
						mAdapter.swapCursor(null);
						mPgbListUpdate.setMax(0);
					}
				}
			);
		
		//ShareNetToLocalSaver
		loaderManager.initLoader(LOADER_SHARE_NET_TO_LOCAL_SAVER, null, ShareNetToLocalSaverCallbacks);

		//ShareSyncSaver
		loaderManager.initLoader(LOADER_MY_SHARED_SYNC, null, SyncSaverCallbacks);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		final DBHelper helper = DBHelper.getInstance(app.getApplicationContext());
		// Time of the last shared DB update in epoch milliseconds; 0 means none is recorded.
		final long upd = helper.updSharedDB;

		if ( app != null && app.isServiceRunning(SharedDbUpdateService.class.getCanonicalName()) ) {
			if (mMiReload != null)
				mMiReload.setEnabled(false);
		}
		else {
			// A recent update within DB_UPDATE_TERM just enables reload. Otherwise a background
			// sync starts at item 1 in blocks of 20 with last index 0, meaning no cap.
			if (upd != 0 && System.currentTimeMillis() - upd <= CruiseConfig.DB_UPDATE_TERM) {
				//特に何もしない
				if (mMiReload != null)
					mMiReload.setEnabled(true);
			}
			else {
				//DB更新（あまりにも古い）
				if (mMiReload != null)
					mMiReload.setEnabled(false);
				mPgbListUpdate.setProgress(0);
				mPgbListUpdate.setMax(mAdapter.getCount());
				syncSharedDataService(1, DEFAULT_BACKGROUND_SYNC_BLOCK, 0, true);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels any queued chip list requests by their tag and stops a pending refresh spinner,
		// so no paging continues after the fragment stops.
		app.rqueue.cancelAll(TAG_API_SHARED_CHIP_LIST);
		closeRefreshView();
	}

	//ActionBarへ項目追加
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The items are kept so other methods can enable, disable or hide them later.
		inflater.inflate(R.menu.mypage_shared, menu);
		mMiCruise = menu.findItem(R.id.action_cruise);
		mMiMyPage = menu.findItem(R.id.action_mypage);
		mMiReload = menu.findItem(R.id.action_reload_all);
	}
	
	//ActionBar項目の表示切替
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		final Activity act= getActivity();
		if (act != null) {
			// All three items are hidden while the drawer is opening or open, or while the overlay
			// is shown.
			if (((MainActivity)act).mDrawerPreOpen
					|| ((MainActivity)act).mDrawerLayout.isDrawerOpen(((MainActivity)act).mDrawerMenu)
					|| ((MainActivity)act).mOverlay.isShow()) {
				mMiCruise.setVisible(false);
				mMiMyPage.setVisible(false);
				mMiReload.setVisible(false);
			}
			else {
				mMiCruise.setVisible(true);
				mMiMyPage.setVisible(true);
				mMiReload.setVisible(true);
				
				//全件更新実行中は更新メニューを無効にする
				if (app != null && app.isServiceRunning(SharedDbUpdateService.class.getCanonicalName())) {
					mMiReload.setEnabled(false);
				}
				else {
					mMiReload.setEnabled(true);
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		Log.d("MyPageFragment", "SELETC:" + item.getItemId());
	    switch (item.getItemId()) {
        case R.id.action_reload_all:
		{
			// The item stays disabled until closeRefreshView or listUpdate enables it again.
			item.setEnabled(false);
			if (!app.isServiceRunning(SharedDbUpdateService.class.getCanonicalName())) {
				//UP_STATUSをリセットする
				ContentValues cv = new ContentValues();
				// Every row in UPSTATUS_DONE is set back to UPSTATUS_WAITING_EDIT before the full
				// sync is started.
				cv.put("up_status", SharedData.UPSTATUS_WAITING_EDIT);
				StringBuilder where = new StringBuilder();
				where.append("up_status");
				where.append("=").append(SharedData.UPSTATUS_DONE);
				app.getContentResolver().update(SharedData.CONTENT_SILENT_URI, cv, where.toString(), null);
				
				// Also clears the cap, so the next pull refresh pages through all items.
				mUpdateLastIndex = 0;
				mPgbListUpdate.setProgress(0);
				mPgbListUpdate.setMax(mAdapter.getCount());
	    		syncSharedDataService(1, DEFAULT_BACKGROUND_SYNC_BLOCK, mUpdateLastIndex, true);
			}
			break;
		}
        default:
            res = super.onOptionsItemSelected(item);
            break;
	    }
	    return res;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQ_EDIT results need no handling here; any changed rows reach the grid through the
		// cursor loader.
		switch(requestCode) {
	    case REQ_EDIT:
	    	break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	//ListView内のView作成
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Cursor columns follow the loader projection: 0 _id, 1 link_chip_id, 2 chip_id, 3
		// up_status, 4 mark_date, 5 comment, 6 and 7 the local and network thumbnails, 8
		// view_count, 9 suteki_count.
		SharedItemView siv = (SharedItemView)view;
		siv.setSharedItemListener(MySharedGalleryFragment.this);
		// Only whether a comment exists is passed on, not its text.
		boolean isCmt = !TextUtils.isEmpty(cursor.getString(5));
		int pos = cursor.getPosition();

		//サムネイル画像セット
		loadToImgView(cursor.getLong(0), cursor.getString(6), cursor.getString(7), siv.mImg, 0);

		// The result of setValues is returned as the binder result; by the ViewBinder contract,
		// true means the view was bound here.
		return siv.setValues(
				pos,						//sequence position
				cursor.getLong(0), 			//shareId
				cursor.getLong(1), 			//cruiseChipId
				cursor.getLong(2), 			//myChipId
				cursor.getInt(3), 			//up status
				cursor.getLong(4), 			//DATE
				isCmt, 						//has comment
				cursor.getLong(8), 			//そのページのview count
				cursor.getInt(9), 			//そのページのスキの数
				mMode, 						//表示モード通常orスキタイム
				0);							//row_type
	}	
	
	/**
	 * Does nothing when no refresh is pending, so it can be called from every stop, error and
	 * finish path.
	 */
	private void closeRefreshView() {
		//Releace refresh view, if having.
		if (mRefreshView != null) {
			mRefreshView.setKeepScreenOn(false);
			mRefreshView.onRefreshComplete();
			mRefreshView = null;
			
			//Enable reload menu
			mMiReload.setEnabled(true);
		}
	}
	
	/**
	 * Dispatches on the item's upload status: finished items open the picture viewer, and each
	 * error or timeout state opens its own retry dialog.
	 */
	@Override
	public void onSharedItemClick(SharedItemView v) {
		//ItemView Status
		switch (v.mUpStatus) {
		case SharedData.UPSTATUS_DONE :
			//アップロード完了
			Intent intent = new Intent(app.getApplicationContext(), PictureViewMySharedActivity.class);
			// The viewer receives the negated Integer held in the frame's tag as its position.
			intent.putExtra(PictureViewMySharedPageAdapter.KEY_POS, -((Integer) v.mFrame.getTag()).intValue()); // 負の値
			startActivity(intent);
			break;
		case SharedData.UPSTATUS_ERROR_ADD :
			//追加失敗からの再実行
			Bundle args = new Bundle();
			// The item view's tag holds the share row id as a Long; unboxing fails if the tag is
			// not set.
			args.putLong(KEY_SHARE_ID, (Long)v.getTag());
			MyDialogFragment dialog = new MyDialogFragment.Builder()
					.setTargetFragment(this, 0)
					.setMessage(R.string.retry_add_dlg_msg)
					.setCancelable(false)
					.setNegativeText(R.string.retry_dlg_delete)
					.setPositiveText(R.string.retry_dlg_send)
					.setParams(args)
					.create();
			dialog.show(getFragmentManager(), TAG_RETRY_ADD_DIALOG);
			break;
		case SharedData.UPSTATUS_ERROR_EDIT :
			//編集失敗からの再実行
			Bundle editArgs = new Bundle();
			editArgs.putLong(KEY_SHARE_ID, (Long)v.getTag());
			MyDialogFragment editDialog = new MyDialogFragment.Builder()
					.setTargetFragment(this, 0)
					.setMessage(R.string.retry_edit_dlg_msg)
					.setCancelable(false)
					.setNegativeText(android.R.string.cancel)
					.setPositiveText(R.string.retry_dlg_edit)
					.setParams(editArgs)
					.create();
			editDialog.show(getFragmentManager(), TAG_RETRY_EDIT_DIALOG);
			break;
		case SharedData.UPSTATUS_ERROR_DEL :
			//削除失敗からの再実行
			Bundle delArgs = new Bundle();
			delArgs.putLong(KEY_SHARE_ID, (Long)v.getTag());
			delArgs.putLong(KEY_CRUISE_CHIP_ID, v.mCruiseChipId);
			// The delete retry dialog has only a positive button, so onDialogClicked deletes for
			// any button it reports.
			MyDialogFragment delDialog = new MyDialogFragment.Builder()
					.setTargetFragment(this, 0)
					.setMessage(R.string.retry_del_dlg_msg)
					.setCancelable(false)
					.setPositiveText(R.string.retry_dlg_delete)
					.setParams(delArgs)
					.create();
			delDialog.show(getFragmentManager(), TAG_RETRY_DEL_DIALOG);
			break;
		case SharedData.UPSTATUS_TIMEOUT :
			//TimeOutからの再実行
			Bundle timeoutArgs = new Bundle();
			timeoutArgs.putLong(KEY_SHARE_ID, (Long)v.getTag());
			timeoutArgs.putLong(KEY_CRUISE_CHIP_ID, v.mCruiseChipId);
			MyDialogFragment timeoutDialog = new MyDialogFragment.Builder()
					.setTargetFragment(this, 0)
					.setMessage(R.string.retry_timeout_dlg_msg)
					.setCancelable(false)
					.setPositiveText(android.R.string.ok)
					.setParams(timeoutArgs)
					.create();
			timeoutDialog.show(getFragmentManager(), TAG_RETRY_TIMEOUT_DIALOG);
			break;

		default:
			break;
		}
	}

	@Override
	public void onSharedItemLongClick(SharedItemView v) {
		// Only finished uploads react. A stored location moves to the cruise page centred there; a
		// 0,0 location counts as none and falls back to a normal tap.
		if (v.mUpStatus == SharedData.UPSTATUS_DONE) {
			Activity act = getActivity();
			if (act != null) {
				Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_SILENT_URI, v.mShareId);
				String[] projection = {"latitude", "longitude"};
				Cursor c = act.getContentResolver().query(uri, projection, null, null, null);
				
				if(c != null && c.moveToFirst()) {
					double lat = c.getDouble(0);
					double lng = c.getDouble(1);
					if (lat == 0 && lng == 0) {
						//位置情報無し。通常表示する
						onSharedItemClick(v);
					}
					else {
						Scope scp = new Scope();
						// Builds a scope around the point using app.scopeLongTap as the distance.
						ScopeHelper.setCenterDistance(scp, lat, lng, app.scopeLongTap);
						if (act instanceof MainActivity) {
							((MainActivity)act).changePage(MainActivity.PAGE_CRUISE, scp);
						}
					}
				}
				// The cursor is closed whether or not a row was found.
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * Tries the local thumbnail file first. An empty path or a failed load falls back to the
	 * network image, and one cancelled load is retried once before the red placeholder is shown.
	 */
	private void loadToImgView(final long shareId, final String localPath, final String netPath, final ImageView iv, final int retry) {
		// Clears the image left from the recycled grid cell before the asynchronous load starts.
		iv.setImageBitmap(null);
		if (TextUtils.isEmpty(localPath)) {
			//ネットデータ
			loadNetImgAndSave(shareId, netPath, iv, 0);
		}
		else {
			String dev_thumbnail_path = "file://" + localPath;
			mImageLoader.displayImage(dev_thumbnail_path, iv,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						// retry counts attempts: the first cancel calls again with retry 1, and a
						// second cancel shows the red placeholder.
						if (retry == 0) {
							loadToImgView(shareId, localPath, netPath, (ImageView)view, retry + 1);
						}
						else {
							iv.setImageResource(R.drawable.noimg_small_red);
						}
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						//ネットデータ
						loadNetImgAndSave(shareId, netPath, (ImageView)view, 0);
					}
				}
			);
		}
	}
	
	/**
	 * Loads the network thumbnail into the view and then saves it locally. Placeholders show the
	 * outcome: green for no network path, yellow for a failed load, purple after a second
	 * cancellation.
	 */
	private void loadNetImgAndSave(final long shareId, final String netPath, final ImageView iv, final int retry) {
		if (TextUtils.isEmpty(netPath)) {
			//NETデータが無い
			iv.setImageResource(R.drawable.noimg_small_green);
		}
		else {
			mImageLoader.loadImage(netPath, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						iv.setImageBitmap(loadedImage);

						// Builds the save path as appPictDir, then DEV_SMALL_PREFIX, then the
						// share id, then ".jpg".
						StringBuilder fname = new StringBuilder();
				        fname.append(app.appPictDir.getPath())
				        .append(File.separator)
				        .append(CruiseConfig.DEV_SMALL_PREFIX)
				        .append(shareId)
				        .append(".jpg");

				        //ネットから取得したサムネイル画像を内部ストレージに保存
						Bundle args = new Bundle();
						args.putLong("id", shareId);
						args.putParcelable("bmp", loadedImage);
						args.putString("savefile", fname.toString());
						args.putString("savefield", "dvt_img_thumbnail");
						args.putString("medium", null);
						args.putString("original", null);

						//ShareNetToLocalSaverCallbacks で受信
						try {
							// Each save restarts the single saver loader id, replacing the
							// previous loader. IllegalStateException, thrown when the fragment is
							// not attached, is caught so the callback does not crash.
							Loader<Void> loader = getLoaderManager().restartLoader(LOADER_SHARE_NET_TO_LOCAL_SAVER, args, ShareNetToLocalSaverCallbacks);
							if (loader != null) {
								// Starts the load explicitly.
								loader.forceLoad();
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						//NETデータ取得失敗
						iv.setImageResource(R.drawable.noimg_small_yellow);
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						if (retry == 0) {
							loadNetImgAndSave(shareId, netPath, iv, retry + 1);
						}
						else {
							iv.setImageResource(R.drawable.noimg_small_purple);
						}
					}
				}
			);
		}
	}
	
	
	/**
	 * On timeout, re-syncs the first 5 items without a message (start 1, block 5, last 5, so 1 + 5
	 * > 5 ends after one request). Other statuses go to the item view found by its Long share id
	 * tag, if it is on screen.
	 */
	void uploadProgress(long shareId, int status) {
		if (status == CruiseUploadService.UPLOAD_STATUS_TIMEOUT) {
			//タイムアウト時は先頭から同期
			syncServerData(1, 5, 5, false);
		} else {
			SharedItemView siv = (SharedItemView) mGridView.findViewWithTag(shareId);
			if (siv != null)
				siv.progress(status);
		}
	}

	/**
	 * A negative cnt ends the progress: the bar resets, any message is shown and reload is
	 * enabled. Otherwise the bar advances. For example, with 40 rows, cnt 20 shows the progress
	 * text for 20 of 40, while cnt 50 raises the maximum to 40 + blockSize and uses the zero-based
	 * text.
	 */
	void listUpdate(int cnt, int blockSize, String msg) {
		Log.d("MySharedGalleryFragment listUpdate", cnt);
		if (cnt < 0) {
			mPgbListUpdate.setProgress(0);
			if (!TextUtils.isEmpty(msg)) {
				txMyPageMsg.setText(msg);
			}
			mMiReload.setEnabled(true);
		}
		else {
			mMiReload.setEnabled(false);
			int max = mAdapter.getCount();
			if (max < cnt)
				mPgbListUpdate.setMax(max + blockSize);
			mPgbListUpdate.setProgress(cnt);
			if (TextUtils.isEmpty(msg)) {
				if (max < cnt) {
					msg = getString(R.string.block_loading_progress_zero, cnt);
				}
				else {
					msg = getString(R.string.block_loading_progress, cnt, max);
				}
				txMyPageMsg.setText(msg);
			}
			else {
				txMyPageMsg.setText(msg);
			}
		}
	}
	
	/**
	 * API経由でリモートのシェアデータと同期がとれるよう、サービス経由で実行
	 */
	private void syncSharedDataService(int startItemIndex, int blockSize, int lastItemIndex, boolean msgFlg) {
		// Starts SharedDbUpdateService. BLOCK_SIZE is always DEFAULT_BACKGROUND_SYNC_BLOCK,
		// whatever blockSize is passed.
		Log.d("MySharedGalleryFragment", "syncSharedDataService called");
		//init Intent
		Intent intent = new Intent(app.getApplicationContext(), SharedDbUpdateService.class);
		//to API
		intent.putExtra("START_INDEX", startItemIndex);
		intent.putExtra("BLOCK_SIZE", DEFAULT_BACKGROUND_SYNC_BLOCK);
		intent.putExtra("LAST_INDEX", lastItemIndex);
		intent.putExtra("MSG_FLAG", msgFlg);
		
		//サービスで実行
		app.getApplicationContext().startService(intent);
	}

	/**
	 * API経由でリモートのシェアデータと同期する
	 */
	private void syncServerData(final int startItemIndex, final int blockSize, final int lastItemIndex, final boolean msgFlg) {
		//Echo Chip ApiCall
		ApiChipList apiChipList = new ApiChipList(app.getApplicationContext(), CruiseConfig.DEV_FLAG) {
			@Override
			protected void ResultOK(String token, final List<ChipListData> chipList) {
	    		//Token保存
				app.saveToken(token, 0);

				boolean finisher = false;
				Log.d("CHIP LIST SIZE", chipList.size() + " / " + blockSize);
				// A block shorter than requested means the server has no more items; for example,
				// asking for 30 and getting 12 ends the chain.
				if (chipList.size() < blockSize) {
					//全件取得完了
					Log.d("CHIP LIST SIZE", "FINISH TRUE");
					finisher = true;
				}
				else if (lastItemIndex != 0 && (startItemIndex + blockSize > lastItemIndex)) {
					//全件数量までの取得時にチェックする
					finisher = true;
				}
				Bundle args = new Bundle();
				// The chip list and the paging values travel to ShareSyncSaver in the loader args,
				// so onLoadFinished can compute the next block.
				args.putParcelableArrayList("chipList", (ArrayList) chipList);
				args.putBoolean("finisher", finisher);
				args.putInt("start", startItemIndex);
				args.putInt("block", blockSize);
				args.putInt("last", lastItemIndex);
				args.putBoolean("msg", msgFlg);
				
				//SyncSaverCallbacks で受信
				Log.d("SYNC_LOADER", "INIT LOADER CALL:"+finisher);
				try {
					// If the loader manager is not available, the chain stops and the cancel
					// message is shown.
					getLoaderManager().restartLoader(LOADER_MY_SHARED_SYNC, args, SyncSaverCallbacks).forceLoad();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					closeRefreshView();
					txMyPageMsg.setText(mCancelMsg);
				}

			}
		
			@Override
			protected void ResultError(String token, int errCd, String errMsg) {
				// The token is saved with the error code; the refresh ends and the server's
				// message is shown.
				app.saveToken(token, errCd);
				closeRefreshView();
				txMyPageMsg.setText(errMsg);
			}
		};

		// Stops when paging has passed the cap; for example, start 31 with last 30 only closes the
		// refresh.
		if (lastItemIndex != 0 && startItemIndex > lastItemIndex) {
			//最終インデックスより大きい場合は処理しない
			closeRefreshView();
		}
		else {
			if (msgFlg) {
				// Fills the [s] and [c] placeholders of the progress text with the start index and
				// block size.
				String msg = mProgressMsg.replace("[s]", String.valueOf(startItemIndex));
				msg = msg.replace("[c]", String.valueOf(blockSize));
				txMyPageMsg.setText(msg);
			}
			
			Log.d("API CHIP LIST", "CALL:" + startItemIndex);
			// The request is queued on app.rqueue under TAG_API_SHARED_CHIP_LIST, so onStop can
			// cancel it.
			apiChipList.setBasicParam(app.mineniaId, app.themeId, app.shareBookId, null
				, CruiseConfig.THUMBNAIL_S, null, 1)
				.setModeUpdate(startItemIndex, blockSize)
				.exec(app.rqueue, app.token, TAG_API_SHARED_CHIP_LIST);
		}
	}
	
	/* Callback Listener ================================================= */
    // ** CallBack for ShareSyncSaver
	private final LoaderManager.LoaderCallbacks<Bundle> SyncSaverCallbacks
		= new LoaderManager.LoaderCallbacks<Bundle>() {
		@Override
		public Loader<Bundle> onCreateLoader(int loaderId, Bundle args) {
			// Creates a saver for the args that syncServerData passed through restartLoader.
			return new ShareSyncSaver(getActivity(), args);
		}
		
		@Override
		public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
			Log.d("SYNC_LOADER", "FINISH LOADER CALL:"+data.getBoolean("finisher"));
			// A finished flag ends the chain. Otherwise the next block starts at start plus block;
			// for example, 1 and 30 continue at 31 with the same block and cap.
			if (data.getBoolean("finisher")) {
				Log.d("SYNC_LOADER", "FINISH LOADER CALL:"+mFinMsg);
				//エラー・終了フラグの場合
				closeRefreshView();
				txMyPageMsg.setText(mFinMsg);
			}
			else {
				//Loading継続
				int s = data.getInt("start");
				int b = data.getInt("block");
				int l = data.getInt("last");
				boolean m = data.getBoolean("msg");
				syncServerData(s + b, b, l, m);
			}
		}

		@Override
		public void onLoaderReset(Loader<Bundle> loader) {
			// A reset while saving is treated as cancelled paging.
			Log.d("SYNC_LOADER", "CANCEL LOADER CALL");
			closeRefreshView();
			txMyPageMsg.setText(mCancelMsg);
		}
	};

	/* Callback Listener ================================================= */
    // ** CallBack for ShareNetToLocalSaver
	private final LoaderManager.LoaderCallbacks<Void> ShareNetToLocalSaverCallbacks
		= new LoaderManager.LoaderCallbacks<Void>() {
		@Override
		public Loader<Void> onCreateLoader(int id, Bundle args) {
			// Creates the saver for the bitmap, target file and column that loadNetImgAndSave put
			// into the args.
			return new ShareNetToLocalSaver(getActivity(), args);
		}
		
		// No result is used; the save happens inside the loader.
		@Override
		public void onLoadFinished(Loader<Void> loader, Void data) {
		}

		@Override
		public void onLoaderReset(Loader<Void> loader) {
		}
	};
	
	@Override
	public void onDialogClicked(String tag, Bundle args, int which, boolean isChecked) {
		// Both retry paths read the row from the silent URI; the add dialog's negative button
		// deletes through the normal content URI.
		long shareId = args.getLong(KEY_SHARE_ID);
		if (tag.equals(TAG_RETRY_ADD_DIALOG)) {
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE :
		    	//アップロード再実行
				Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_SILENT_URI, shareId);
				// Re-sends the stored data of the row that failed to upload: date, comment,
				// location, create date and its three image paths.
				Cursor c = app.getContentResolver().query(uri, new String[]{
		    				"mark_date", "comment", "latitude", "longitude",
		    				"dev_img_src", "dvt_img_thumbnail", "dev_img_medium",
		    				"create_date"},
		    				null, null, null);
		    	//upload complete１件
		    	if(c.moveToFirst()){   			
		    		new ApiCruiseShare(app.getApplicationContext(), CruiseConfig.USER_AGENT, CruiseConfig.DEV_FLAG)
		    			.setAuth(app.mineniaId, app.themeId, app.token)
		    			.setData(shareId, 
		    					c.getLong(0), c.getString(1), c.getDouble(2), c.getDouble(3), c.getLong(7))
		    			.setFilePath(c.getString(4), c.getString(5), c.getString(6))
		    			.execute();
		    	}
		    	c.close();
		    	break;
	        case DialogInterface.BUTTON_NEGATIVE:
				//ローカルデータ消す
	        	Uri deleteUri = ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId);
	        	app.getContentResolver().delete(deleteUri, null, null);
	        	break;
			}
		}
		else if (tag.equals(TAG_RETRY_EDIT_DIALOG)) {
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE :
		    	//マーカーIDを取得
		    	Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_SILENT_URI, shareId);
		    	Cursor c = app.getContentResolver().query(uri, new String[]{
		    			"link_chip_id", "chip_id", "mark_date", "comment",
		    			"latitude", "longitude", "dvt_img_thumbnail"},
		    			null, null, null);
	        	// Opens ShareActivity in edit mode with the row's chip ids, thumbnail, date,
	        	// comment and location; its result comes back as REQ_EDIT.
	        	if(c.moveToFirst()){
	    			Intent intent = new Intent(app.getApplicationContext(),ShareActivity.class);
	    			intent.putExtra("MODE", ShareActivity.MODE_EDIT);
	    			intent.putExtra("SHARE_ID", shareId);
	    			intent.putExtra("CRUISE_CHIP_ID", c.getLong(0));
	    			intent.putExtra("MY_CHIP_ID", c.getLong(1));
	    			intent.putExtra("SMALL_PATH", c.getString(6));
		    		intent.putExtra(getString(R.string.TAG_DATE_TAKEN), c.getLong(2));
		    		intent.putExtra(getString(R.string.TAG_COMMENT), c.getString(3));
		    		intent.putExtra(getString(R.string.TAG_LATITUDE), c.getDouble(4));
		    		intent.putExtra(getString(R.string.TAG_LONGITUDE), c.getDouble(5));
	    			startActivityForResult(intent, REQ_EDIT);
		    	}
	        	c.close();
	        	break;
			}
		}
		else if (tag.equals(TAG_RETRY_DEL_DIALOG)) {
			// Deletes the picture through ShareActivity, with 0 when no cruise chip id was stored.
			ShareActivity.deletePicture(app, app.getContentResolver(), shareId, args.getLong(KEY_CRUISE_CHIP_ID, 0));
		}
		else if (tag.equals(TAG_RETRY_TIMEOUT_DIALOG)) {
			// OK
		}
	}
	
	/**
	 * The retry dialogs are built non-cancelable, so there is no cancel path to handle.
	 */
	@Override
	public void onDialogCancelled(String tag, Bundle args) {
	}
}
/*End of Class*/
