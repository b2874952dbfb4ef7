/*
 * Shows a pull-to-refresh grid of marked pictures read from a local content provider by a
 * CursorLoader, and fills that store page by page from a list API in blocks of 32 rows. A pull,
 * the reload item or a stale timestamp in onStart goes through mRefreshListener to initSutekiList,
 * which empties the store and the page cache and requests the first page. Scrolling near either
 * end of the grid calls getSutekiListNextPast or getSutekiListNextFuture. getSutekiList either
 * hands a page's JSON to a second loader that writes it into the store, or parks a prefetched page
 * in cacheMap until that page is asked for. isListIniting locks out further pulls and paging from
 * the start of a load until closeRefreshView, which runs when the write ends or fails, or when the
 * fragment stops.
 */
package com.minenia.picturebbs.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.evrofen.lib.base.Log;

import org.json.JSONArray;

/**
 * すてきあしあとのギャラリーのFragment
 */
public class SutekiGalleryFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        SimpleCursorAdapter.ViewBinder, SutekiItemView.SutekiItemListener {
    /**
     * Application object reached through mActivity in onCreate; it supplies the request queue,
     * token, account ids, image loader and page bookkeeping used throughout.
     */
    private CruiseApp app;
    /**
     * Host saved in onAttach, which the framework runs before onCreate, where it is needed to
     * reach the Application and to build the adapter.
     */
    private Activity mActivity;
    // カーソルローダーＩＤ
    static final int LOADER_SUTEKI_CURSOR = 0;
    /**
     * Id of the loader that writes a fetched page into the store; each new page restarts this id,
     * so a new write replaces one still pending under it.
     */
    static final int LOADER_SUTEKI_SAVER = 1;
    /**
     * Set on every list request so onStop can cancel all of them through the queue in one call.
     */
    private static final String TAG_API_SUTEKI_LIST = "SutekiList";
    // 設定の保存のキー
    private static final String KEY_LIST_CAN_START = "canStart";
    /**
     * Despite the key string, this slot stores mRefreshFlag, and onCreate reads it back into the
     * same field.
     */
    private static final String KEY_REFRESH_FLAG = "currentTime";
    // サーバから取得する件数
    private static final int GRID_BLOCK_SIZE = 32;

    FrameLayout loGalleryFrame;
    /**
     * Message line that onStart fills with the bronze medal threshold and gives focus.
     */
    TextView txMsg;

    /**
     * Built in onCreate with no cursor; onLoadFinished swaps in the store's cursor. Only the _id
     * column is mapped, so setViewValue is called once per row to fill the whole cell.
     */
    private SimpleCursorAdapter mAdapter;

    private boolean isListCanStart;
    /**
     * When true, a refresh rebuilds the list from the first page; when false, a refresh loads the
     * next newer block, and scrolling to the top also loads newer blocks. It is set true on a
     * fresh start, by the reload item, and whenever a page to be written comes back empty or
     * cannot be handed to the writer.
     */
    private boolean mRefreshFlag;
    // 保持ページ保持
    private int mUpPageIndex;
    /**
     * Index sent for the next older page: initSutekiList sets it to 1 and each
     * getSutekiListNextPast adds 32, so after a rebuild and one scroll it is 33, and 65 has been
     * asked for as a prefetch.
     */
    private int mDownPageIndex;
    // リフェッシュor読み込み中を示すフラグ
    private boolean isListIniting;
    // リフェッシュ用View
    private PullToRefreshBase<GridView> mRefreshView;
    // ページキャッシュ
    private SparseArray<String> cacheMap;
    // すてきリストグリッド
    private PullToRefreshGridView mGvSutekiGallery;
    /**
     * The pull-to-refresh library in use does not call its refresh listener from setRefreshing, so
     * each setRefreshing below calls it too.
     */
    private PullToRefreshBase.OnRefreshListener<GridView> mRefreshListener;
    // メニューアイテム
    private MenuItem mMiMyPage;
    private MenuItem mMiCruise;
    private MenuItem mMiReload;

    /**
     * インスタンス作成
     */
    public static SutekiGalleryFragment newInstance() {
        SutekiGalleryFragment sgf = new SutekiGalleryFragment();
        return sgf;
    }

    // region fragment lifecycle

    /**
     * フラグメントの生成
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("SutekiGalleryFragment", "☆onAttach");
        mActivity = activity;
    }

    /**
     * Activity生成時の処理
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.d("SutekiGalleryFragment", "☆onCreate");

        // インスタンスステートの取得
        if (savedInstanceState == null) {
            // A fresh start has no list yet, so the first refresh must rebuild it.
            isListCanStart = false;
            mRefreshFlag = true;
        } else {
            isListCanStart = savedInstanceState.getBoolean(KEY_LIST_CAN_START);
            mRefreshFlag = savedInstanceState.getBoolean(KEY_REFRESH_FLAG);
        }
        // Never restored, since a load in flight does not outlive the instance, so the lock always
        // starts open.
        isListIniting = false;

        // Holds prefetched pages as JSON strings keyed by their request index; it is emptied on
        // each rebuild and lives only as long as this instance.
        cacheMap = new SparseArray<>();
        // The cast requires the application class to be CruiseApp.
        app = (CruiseApp) mActivity.getApplication();

        // カーソルアダプタを生成
        mAdapter = new SimpleCursorAdapter(mActivity,
                R.layout.item_suteki_view, null,
                new String[]{"_id"},
                new int[]{R.id.loSutekiItemView}, 0);
    }

    /**
     * アクティビティのステートの保存
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_LIST_CAN_START, isListCanStart);
        outState.putBoolean(KEY_REFRESH_FLAG, mRefreshFlag);
    }

    /**
     * フラグメントのＵＩの生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("CruiseGalleryFragment", "☆onCreateView");
        View vFg = inflater.inflate(R.layout.fragment_mypage, container, false);
        mGvSutekiGallery = (PullToRefreshGridView) vFg.findViewById(R.id.gvGallery);
        // プルアップを用意(STARTだとPC互換の為に下にプルするとリロードになる)
        mGvSutekiGallery.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mGvSutekiGallery.setShowViewWhileRefreshing(true);
        // プルリフレッシュリスナーを設定
        mRefreshListener = new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                Log.d("CruiseGalleryFragment", "onRefresh");
                // A pull made while a rebuild is still writing is ignored. The spinner is then
                // ended by the closeRefreshView of the load still running.
                if (!isListIniting) {
                    // A spinner left open by an earlier refresh is closed first, so only the
                    // newest pull view is tracked and completed.
                    if (mRefreshView != null) {
                        closeRefreshView();
                    }
                    // Kept so closeRefreshView can end this pull's spinner once the page is
                    // written or has failed.
                    mRefreshView = refreshView;
                    mRefreshView.setKeepScreenOn(true);
                    if (mRefreshFlag) {
                        initSutekiList();
                    } else {
                        getSutekiListNextFuture();
                    }
                }
            }
        };
        mGvSutekiGallery.setOnRefreshListener(mRefreshListener);
        // グリッドビューのスクロールリスナーを設定(前方・後方の取得)
        mGvSutekiGallery.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging waits until at least one full block of 32 rows is in the grid, so an
                // empty or short list never triggers it.
                if (totalItemCount >= GRID_BLOCK_SIZE) {
                    // Near the bottom, fewer than 32 rows remain below the first visible one: with
                    // 64 rows and row 33 at the top, 33 + 32 = 65 > 64, so the next older page is
                    // requested. Both paging calls return at once while isListIniting is set, so
                    // the many scroll events of one fling start at most one load.
                    if (firstVisibleItem + GRID_BLOCK_SIZE > totalItemCount) {
                        getSutekiListNextPast();
                    }
                    // Within the first block, newer rows are requested only while refreshes are
                    // not rebuilding the list.
                    if (!mRefreshFlag && firstVisibleItem < GRID_BLOCK_SIZE) {
                        getSutekiListNextFuture();
                    }
                }
            }
        });

        loGalleryFrame = (FrameLayout) vFg.findViewById(R.id.loGalleryFrame);
        txMsg = (TextView) vFg.findViewById(R.id.tx_mypage_msg_boad);

        return vFg;
    }

    /**
     * オプションメニューの作成
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are kept so onPrepareOptionsMenu can switch their visibility.
        inflater.inflate(R.menu.mypage_suteki, menu);
        mMiCruise = menu.findItem(R.id.action_cruise);
        mMiMyPage = menu.findItem(R.id.action_mypage);
        mMiReload = menu.findItem(R.id.action_reload_all);
    }

    /**
     * オプションメニューを表示する直前にコールされる
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Activity activity = getActivity();
        if (activity != null) {
            // The host must be MainActivity, or the casts fail; all three items are hidden while
            // its drawer is about to open or is open, or while its overlay is shown.
            if (((MainActivity) activity).mDrawerPreOpen
                    || ((MainActivity) activity).mDrawerLayout.isDrawerOpen(((MainActivity) activity).mDrawerMenu)
                    || ((MainActivity) activity).mOverlay.isShow() ) {
                // メニューオフ
                mMiCruise.setVisible(false);
                mMiMyPage.setVisible(false);
                mMiReload.setVisible(false);
            } else {
                // メニューオン
                mMiCruise.setVisible(true);
                mMiMyPage.setVisible(true);
                mMiReload.setVisible(true);
            }
        }
    }

    /**
     * アクションアイテムタップ時の処理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        Log.d("MyPageFragment", "SELETC:" + item.getItemId());
        switch (item.getItemId()) {
            case R.id.action_reload_all: {
                // A reload always rebuilds from the first page, even when refreshes had been
                // loading newer blocks.
                mRefreshFlag = true;
                mGvSutekiGallery.setRefreshing();
                mRefreshListener.onRefresh(mGvSutekiGallery);
                break;
            }
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }


    /**
     * ActivityCreatedで完成したときの
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("CruiseGalleryFragment", "☆onActivityCreate");
        // カーソルアダプタをセット
        mAdapter.setViewBinder(this);
        // The adapter is attached here because the grid only exists once onCreateView has run.
        mGvSutekiGallery.setAdapter(mAdapter);
        // ローダーを初期化
        LoaderManager loaderManager = getLoaderManager();
        // Cursor over the store's rows, newest mark_date first.
        loaderManager.initLoader(LOADER_SUTEKI_CURSOR, null, this);
        // Starts the writer with no arguments; each real write comes later through restartLoader
        // with a "chiplist" bundle in getSutekiList.
        loaderManager.initLoader(LOADER_SUTEKI_SAVER, null, sutekiSaverCallback);
    }

    /**
     * フラグメントの実行開始
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d("SutekiGalleryFragment", "☆onStart");
        txMsg.setText(getString(R.string.msg_suteki_page, CruiseConfig.MEDAL_BRONZE_LIMIT));
        txMsg.requestFocus();

        // リスト更新要求
        long upd = DBMemoryHelper.getInstance(app.getApplicationContext()).updSutekiDB;
        // updSutekiDB is stamped by initSutekiList on each rebuild. A refresh runs when it is 0 or
        // when the last rebuild is older than DB_UPDATE_TERM, compared in milliseconds against
        // currentTimeMillis.
        if (upd == 0 || (System.currentTimeMillis() - upd) > CruiseConfig.DB_UPDATE_TERM) {
            mGvSutekiGallery.setRefreshing();
            mRefreshListener.onRefresh(mGvSutekiGallery);
        }
    }

    /**
     * フラグメントの実行再開
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("SutekiGalleryFragment", "☆onResume");
    }

    /**
     * フラグメントの実行終了
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("SutekiGalleryFragment", "☆onPause");
    }

    /**
     * すべての実行が停止(onDestroyの前の段階)
     */
    @Override
    public void onStop() {
        // Requests still out are cancelled through their shared tag. closeRefreshView then ends
        // any spinner and releases the lock, so paging starts open again after the next onStart.
        app.rqueue.cancelAll(TAG_API_SUTEKI_LIST);
        closeRefreshView();
        super.onStop();
        Log.d("SutekiGalleryFragment", "☆onStop");
    }

    /**
     * ＵＩが解放されるとき
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("SutekiGalleryFragment", "☆onDestroyView");
    }

    /**
     * インスタンスが解放されるとき
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SutekiGalleryFragment", "☆onDestroy");
    }

    /**
     * フラグメントの開放
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("SutekiGalleryFragment", "☆onDetach");
    }

    // endregion


    /**
     * DB更新コールバック
     */
    private LoaderManager.LoaderCallbacks<Void> sutekiSaverCallback = new LoaderManager.LoaderCallbacks<Void>() {
        @Override
        public Loader<Void> onCreateLoader(int id, Bundle args) {
            Log.d("sutekiSaverCallback", "onCreateLoader");
            // ここでローカルDBへの保存を行う
            SutekiListLocalSaver saver = new SutekiListLocalSaver(getActivity(), args);
            // args is null when created by initLoader, and a bundle holding "chiplist" when
            // created by restartLoader.
            return saver;
        }

        // Ends the spinner and releases the lock. getSutekiList also calls this directly with
        // nulls just to close the spinner, which works because neither argument is read.
        @Override
        public void onLoadFinished(Loader<Void> loader, Void data) {
            // DB更新終了
            closeRefreshView();
        }

        @Override
        public void onLoaderReset(Loader<Void> loader) {
            // A discarded writer also ends the spinner, so the lock is not left held.
            closeRefreshView();
        }
    };


    // region Loader Callback

    /**
     * ローダーが生成される
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The column order fixes the indexes setViewValue reads, for example 2 for the thumbnail
        // and 10 for suteki_count, so any reordering here needs the same change there.
        Log.d("CruiseGalleryFragment", "☆onCreateLoader<Cursor>");
        // 取得カラム
        String[] projection = new String[]{"_id", "chip_id",
                "net_img_thumbnail", "net_img_medium", "net_img_src",
                "latitude", "longitude", "mark_date",
                "title", "comment",
                "suteki_count", "view_count",
                "create_date", "up_date"
        };
        // ソート条件
        String order = "mark_date DESC";

        // カーソル・ローダーを生成して返します。
        return new CursorLoader(getActivity(), SutekiData.CONTENT_URI, projection, null, null, order);
    }

    /**
     * ローダーが終了した
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d("CruiseGalleryFragment", "☆onLoadFinished Loader<Cursor>");
        // カーソルデータをアダプタにセット(これでアダプタ更新)
        mAdapter.swapCursor(data);
        // The count is read after the swap, so it reflects the rows just delivered.
        if (mAdapter.getCount() > 0 && app.myPageCurrent < 2) {
            app.saveMyPage(MainActivity.PAGE_SUTEKI);
        }
    }

    /**
     * ローダーをセットし直すときに呼ばれる
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor from the adapter so the adapter no longer holds one the loader is about
        // to release.
        Log.d("CruiseGalleryFragment", "☆onLoaderReset Loader<Cursor>");
        // カーソルデータをアダプタをリセット
        mAdapter.swapCursor(null);
    }

    // endregion


    // region cursor adapter view binder

    /**
     * ビューのバインド
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        ((SutekiItemView) view).setSutekiItemListener(this);
        // Cursor position of this row; setValues stores it negated in the frame tag, and
        // onSutekiItemClick turns it back.
        int pos = cursor.getPosition();
        // Zero margins keep cells square, because SutekiItemView measures its height as its width
        // plus these margins. The values are read by projection index, 7, 12, 11 and 10 being
        // mark, create, view and suteki columns, and the true returned by setValues tells the
        // adapter the cell needs no default binding.
        int topMargin = 0;
        int bottomMargin = 0;
        // 引数の番号はprojectionのカラム順
        return ((SutekiItemView) view).setValues(
                app.volleyImageLoader,
                pos,
                cursor.getLong(0),
                cursor.getLong(1),
                cursor.getString(2),
                cursor.getDouble(5),
                cursor.getDouble(6),
                cursor.getLong(7),
                cursor.getLong(12),
                cursor.getLong(11),
                cursor.getInt(10),
                topMargin, bottomMargin);
    }

    /**
     * サムネイルアイテムをクリックしたときに呼ばれるコールバック
     */
    @Override
    public void onSutekiItemClick(SutekiItemView v) {
        // ここではアクティビティに処理を任せる
        Intent intent = new Intent(app.getApplicationContext(), PictureViewSutekiActivity.class);
        // The frame tag holds the negated row position, so negating it again gives the cursor
        // position: row 5 carries tag -5 and is sent as 5.
        intent.putExtra(PictureViewSutekiPageAdapter.KEY_POS, -(int) v.mFrame.getTag());
        intent.putExtra(PictureViewSutekiActivity.KEY_LASTUPDATE, app.lastUpdate);
        startActivity(intent);
    }

    /**
     * サムネイルアイテムをロングタップしたときに呼ばれるコールバック
     */
    @Override
    public void onSutekiItemLongClick(SutekiItemView v) {
        // Exactly 0,0 is taken as no location, so such items open in the viewer just as a tap
        // does.
        if (v.mLatitude == 0 && v.mLongitude == 0) {
            // 位置情報ない場合はそのまま拡大する
            onSutekiItemClick(v);
        } else {
            // 位置情報がある場合は地図にジャンプする
            Scope scp = new Scope();
            // Centres a scope on the item with app.scopeLongTap as its distance, for the map page
            // to show.
            ScopeHelper.setCenterDistance(scp, v.mLatitude, v.mLongitude, app.scopeLongTap);
            Activity activity = getActivity();
            // Only a MainActivity host can switch pages; under any other host the long tap does
            // nothing.
            if (activity != null && activity instanceof MainActivity) {
                ((MainActivity) activity).changePage(MainActivity.PAGE_CRUISE, scp);
            }
        }
    }

    // endregion

    /**
     * リフレッシュ終了
     */
    private void closeRefreshView() {
        // Cleared even when there is no refresh view, so pulls and paging are unblocked after any
        // finish or failure. So is the keep-screen-on flag that getSutekiList set for the page.
        isListIniting = false;
        // getActivity is checked because this also runs from network callbacks, when the fragment
        // may already be detached.
        Activity acv = getActivity();
        if (acv != null) {
            acv.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // リフレッシュ完了
        if (mRefreshView != null) {
            mRefreshView.setKeepScreenOn(false);
            // Ends the pull spinner; clearing the field lets the next pull store its own view.
            mRefreshView.onRefreshComplete();
            mRefreshView = null;
        }
    }

    /**
     * リスト初期化
     */
    private void initSutekiList() {
        // Only one rebuild at a time; a call made while a load is out does nothing.
        if (!isListIniting) {
            Activity activity = getActivity();
            if (activity != null) {
                isListIniting = true;
                // キャッシュクリア
                activity.getContentResolver().delete(SutekiData.CONTENT_URI, null, null);
                // Prefetched pages belong to the old list, so they are dropped with the stored
                // rows.
                cacheMap.clear();

                // After a rebuild, older pages start at index 1 and the newer side at 31. Traced:
                // index 1 is requested to be written now, index 33 is prefetched into cacheMap,
                // and in non-rebuild mode -31 is prefetched too. Only the first request writes,
                // and the end of its write releases the lock.
                mUpPageIndex = GRID_BLOCK_SIZE - 1;
                mDownPageIndex = 1;
                // 取得日時セット
                DBMemoryHelper.getInstance(app.getApplicationContext()).updSutekiDB = System.currentTimeMillis();
                // ０ページを取得
                getSutekiList(activity, mDownPageIndex, false);
                // 次ページを取得
                getSutekiList(activity, mDownPageIndex + GRID_BLOCK_SIZE, true);
                // 前ページを取得
                if (!mRefreshFlag) {
                    getSutekiList(activity, -mUpPageIndex, true);
                }
            }
        }
    }

    /**
     * リスト後方ページ読み込み
     */
    private void getSutekiListNextPast() {
        if (!isListIniting) {
            Activity activity = getActivity();
            if (activity != null) {
                // Paging stays locked until closeRefreshView, once this page is written or has
                // failed, so further scroll events neither skip pages nor pile up requests.
                isListIniting = true;
                // Advancing before the request means the page that was prefetched as the "next
                // next" page is now taken, from cacheMap if it has arrived.
                mDownPageIndex = mDownPageIndex + GRID_BLOCK_SIZE;
                // 次ページを取得
                getSutekiList(activity, mDownPageIndex, false);
                // 次次ページを取得
                getSutekiList(activity, mDownPageIndex + GRID_BLOCK_SIZE, true);
            }
        }
    }

    /**
     * リスト前方ページ読み込み
     */
    private void getSutekiListNextFuture() {
        if (!isListIniting) {
            Activity activity = getActivity();
            if (activity != null) {
                // Locked like getSutekiListNextPast until the page is written or has failed.
                isListIniting = true;
                // Moves the newer-side index back by 32 and sends its negation; the page 32 beyond
                // that is prefetched.
                mUpPageIndex = mUpPageIndex - GRID_BLOCK_SIZE;
                // 次ページを取得
                getSutekiList(activity, -mUpPageIndex, false);
                // 次次ページを取得
                getSutekiList(activity, -mUpPageIndex + GRID_BLOCK_SIZE, true);
            }
        }
    }

    /**
     * リストＡＰＩ呼び出し
     */
    private void getSutekiList(Context context,
                               final int index, final boolean cacheflag) {
        // Only the page being written now keeps the screen on; closeRefreshView clears the flag
        // again.
        if (!cacheflag) {
            Activity acv = getActivity();
            if (acv != null) {
                acv.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        // キャッシュ優先の処理(キャッシュ中の場合)
        int cix = index;
        // A page prefetched under this index is written from cacheMap without a network call and
        // is then removed, so each cached page is used at most once.
        String cv = cacheMap.get(cix);
        if (cv != null) {
            Log.d("getSutekiList", "cash:" + index);
            Bundle bundle = new Bundle();
            bundle.putString("chiplist", cv);
            //リフレッシュ解除するため
            try {
                // restartLoader replaces any pending write under the saver id, and forceLoad makes
                // the new writer start at once.
                getLoaderManager().restartLoader(LOADER_SUTEKI_SAVER, bundle,
                        sutekiSaverCallback).forceLoad();
                cacheMap.remove(cix);
            } catch (IllegalStateException ex) {
                // getLoaderManager throws IllegalStateException when the fragment is no longer
                // attached. The list is then marked for a rebuild, and the writer's finish
                // callback is called only to close the spinner.
                ex.printStackTrace();
                mRefreshFlag = true;// 伸ばす前の情報はないのにリセットしかない
                sutekiSaverCallback.onLoadFinished(null, null);// ボタンクローズの為だけ
            }
        } else {
            // ＡＰＩ呼び出し
            ApiSutekiList apiSutekiList = new ApiSutekiList(context, CruiseConfig.DEV_FLAG) {
                @Override
                protected void ResultOK(String token, JSONArray chipList, int cacheIndex) {
                    // The token from every answer is saved; ResultError saves it together with its
                    // error code.
                    app.saveToken(token, 0);
                    Log.d("getSutekiList", "cacheIndex:" + cacheIndex);
                    // Cache index 0 marks the page to be written now; any other value is the
                    // request index of a prefetch.
                    if (cacheIndex == 0) {
                        if (chipList != null && chipList.length() > 0) {
                            Log.d("getSutekiList", "call local saver");
                            // データベースの書き込み開始
                            Bundle bundle = new Bundle();
                            bundle.putString("chiplist", chipList.toString());
                            try {
                                getLoaderManager().restartLoader(LOADER_SUTEKI_SAVER, bundle,
                                        sutekiSaverCallback).forceLoad();
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                                mRefreshFlag = true;// 伸ばす前の情報はないのにリセットしかない
                                sutekiSaverCallback.onLoadFinished(null, null);// ボタンクローズの為だけ
                            }
                        } else {
                            // An empty first page leaves nothing to show or extend, so the next
                            // refresh rebuilds the list and the spinner closes now.
                            mRefreshFlag = true;// 伸ばす前の情報はないのにリセットしかない
                            sutekiSaverCallback.onLoadFinished(null, null);// ボタンクローズの為だけ
                        }
                    } else {
                        // キャッシュに保存する
                        String s = chipList == null ? "" : chipList.toString();
                        // A null list is cached as an empty string, so a later request for that
                        // index still finds a hit and does not call the API again.
                        cacheMap.put(cacheIndex, s);
                    }
                }

                @Override
                protected void ResultError(String token, int cacheIndex, int errCd, String errMsg) {
                    app.saveToken(token, errCd);
                    // Only a failure of the page being written closes the spinner and releases the
                    // lock; a failed prefetch only shows its message, and the later request for
                    // that index then goes to the network.
                    if (cacheIndex == 0) {
                        closeRefreshView();// 失敗の時は閉じなきゃ
                    }
                    Toast.makeText(app.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                }
            };
            // Requests to be written now travel with cache index 0, and prefetches with their own
            // index, which is how ResultOK tells them apart; the cache lookup above still used the
            // real index.
            if (!cacheflag) {// 超重要
                cix = 0;
            }
            // Each request asks for 32 rows starting at index.
            apiSutekiList.setBasicParam(app.mineniaId, app.themeId).setListParam(
                    index, GRID_BLOCK_SIZE
            ).exec(app.rqueue, app.token, cix, TAG_API_SUTEKI_LIST);
        }
    }
}
