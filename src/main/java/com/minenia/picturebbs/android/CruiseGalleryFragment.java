/*
 * Shows a pull-to-refresh grid of cruise entries read from the CruiseData provider, and loads
 * those entries from the network one page of 32 at a time. ApiCruiseList fetches pages in two
 * directions: downward as the user scrolls to the bottom (vector 1, positive cache indices) and
 * upward on a pull at the top (vector 0, negative indices). Each page that is shown goes as a JSON
 * string to the CruiseLocalSaver loader, and the next page in the same direction is prefetched
 * into cacheMap. The CursorLoader reads CruiseData rows in the order set by the chosen view mode.
 * mDownPageIndex and mUpPageIndex hold the next index in each direction, where 0 means that
 * direction is finished, and isListIniting blocks paging until closeRefreshView ends the current
 * load.
 */
package com.minenia.picturebbs.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.base.MediaUtils326;
import com.evrofen.lib.datetimepicker.date.DatePickerDialog;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the callbacks for the grid's cursor loader, the binder for every grid cell, the listener
 * for item clicks and the receiver of the picked date; the second loader's callbacks are in
 * cruiseSaverCallback.
 */
public class CruiseGalleryFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SimpleCursorAdapter.ViewBinder,
        CruiseItemView.CruiseItemListener,
        DatePickerDialog.OnDateSetListener {
    /**
     * Number of entries per network page. It is also the step by which a page index advances, and
     * a page with fewer entries is the last in its direction; for example, 20 entries end it.
     */
    private final static int GRID_BLOCK_SIZE = 32;

    /**
     * Bundle keys used both for the newInstance arguments and for saved instance state; onCreate
     * reads them from whichever one is present.
     */
    private final static String KEY_MODE = "mode";
    private final static String KEY_SCOPE = "scope";
    private final static String KEY_INIT_FIN = "initFin";
    private final static String KEY_FUTURE = "future";

    /**
     * Tag put on every list request in app.rqueue, so that onStop can cancel all pending requests
     * at once.
     */
    private static final String TAG_API_CRUISE_LIST = "CruiseList";

    /**
     * Loader ids for the grid cursor and for the saver that takes fetched JSON pages; the cursor
     * loader's sort order is read from mGvMode each time it is created or restarted.
     */
    final static int LOADER_CRUISE_CURSOR = 0;
    final static int LOADER_CRUISE_SAVER = 1;
    final static int LOADER_MAP_ADDRESS = 4;

    /**
     * View modes, each with its own cursor sort: TAKE by mark_date, SUTEKI by suteki_count, POST
     * by create_date, VIEW by view_count. Only TAKE and POST show a date in the label and open the
     * date picker.
     */
    final static int MODE_TAKE = 1;
    final static int MODE_SUTEKI = 2;
    final static int MODE_POST = 3;
    final static int MODE_VIEW = 4;

    public static final String DATEPICKER_TAG = "datepicker";

    /**
     * Created on the first tap on the label and reused afterwards through initialize.
     */
    private DatePickerDialog datePickerDialog;

    FrameLayout loGalleryFrame;

    TextView txMsg;

    private CruiseApp app;

    /**
     * Next start index in the downward direction (vector 1), advanced by 32 for each page shown; 0
     * means no more pages that way. initCruiseList sets it to 1.
     */
    private int mDownPageIndex;
    /**
     * Negated next index in the upward direction (vector 0), for example -1 and then -33; 0 means
     * there are no newer pages, and the next pull then rebuilds the whole list.
     */
    private int mUpPageIndex;

    /**
     * Sent to the saver as "future" with every page; it is false only in MODE_TAKE.
     */
    private boolean mFutureFlag;
    /**
     * When set, the next initCruiseList keeps mLastUpdate instead of reading app.lastUpdate again.
     * It is set at creation and on every mode switch, and that init clears it.
     */
    private boolean mChangeViewModeFlag;
    /**
     * When true, onActivityCreated starts loading at once; the value is kept across recreation.
     */
    private boolean mInitFinFlag;
    /**
     * True from initCruiseList until closeRefreshView. While it is set, pulls and paging requests
     * are ignored, so they cannot overlap the initial load.
     */
    private boolean isListIniting;
    /**
     * Passed to every cell and to the picture activity.
     */
    private long mLastUpdate;
    private int mGvMode;
    /**
     * Holds a clone of the scope passed to changeScope, so later edits here, such as clearing
     * mStartTime, do not reach the caller's object.
     */
    private Scope mScope;

    private Activity mActivity;

    private SimpleCursorAdapter mAdapter;
    private PullToRefreshGridView mGvCruiseGallery;
    /**
     * The pull-to-refresh library in use does not call its refresh listener from setRefreshing, so
     * each setRefreshing below calls it too.
     */
    private PullToRefreshBase.OnRefreshListener<GridView> mRefreshListener;
    /**
     * Prefetched pages keyed by signed cache index. Each value is the JSON array string, or an
     * empty string for a page that came back empty. The map is cleared on every initCruiseList,
     * and an entry is removed once its page is shown.
     */
    private SparseArray<String> cacheMap;

    /**
     * The pull view whose indicator is running; closeRefreshView completes it and drops it.
     */
    private PullToRefreshBase<GridView> mRefreshView;

    private TextView mTxViewLabel;
    private RadioGroup mRdgViewMode;

    private MenuItem mMiCruise;
    private MenuItem mMiMyPage;
    private MenuItem mMiCamera;

    /**
     * Scope to restore on the next back press; only changeScope sets it, with canBack and a
     * different scope object.
     */
    private Scope mBackScope;
    /**
     * True after initCruiseList until the user scrolls by touch. While it is true, the label keeps
     * the mode name instead of following the date of the visible item.
     */
    private boolean isFirstTime;

    /**
     * Builds the fragment with its starting scope and a flag for whether loading begins at once in
     * onActivityCreated. A null scope is left out of the arguments, and onCreate then uses an
     * empty Scope.
     */
    public static CruiseGalleryFragment newInstance(Scope scope, boolean initFin) {
        Log.d("CruiseGalleryFragment", "☆newInstance init:" + initFin);
        CruiseGalleryFragment cgf = new CruiseGalleryFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_INIT_FIN, initFin);
        if (scope != null) {
            args.putParcelable(KEY_SCOPE, scope);
        }
        cgf.setArguments(args);
        return cgf;
    }

    public CruiseGalleryFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("CruiseGalleryFragment", "☆onAttach");
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.d("CruiseGalleryFragment", "☆onCreate");

        // A first start takes mode POST, future on and the arguments; a recreation takes the saved
        // values, so a mode switch survives rotation. Page indexes, cache and back scope are reset
        // below in both cases.
        if (savedInstanceState == null) {
            mInitFinFlag = false;
            mGvMode = MODE_POST;
            mFutureFlag = true;
            Bundle args = getArguments();
            if (args != null) {
                mScope = args.getParcelable(KEY_SCOPE);
                mInitFinFlag = args.getBoolean(KEY_INIT_FIN);
            }
            if (mScope == null) {
                mScope = new Scope();
            }
            Log.d("CruiseGalleryFragment", "☆onCreate savedInstanceState NULL / init:" + mInitFinFlag);
        } else {
            mInitFinFlag = savedInstanceState.getBoolean(KEY_INIT_FIN);
            mScope = savedInstanceState.getParcelable(KEY_SCOPE);
            mGvMode = savedInstanceState.getInt(KEY_MODE, MODE_POST);
            mFutureFlag = savedInstanceState.getBoolean(KEY_FUTURE);
            Log.d("CruiseGalleryFragment", "☆onCreate savedInstanceState Exist / init:" + mInitFinFlag);
        }
        isListIniting = false;
        cacheMap = new SparseArray<>();

        app = (CruiseApp) mActivity.getApplication();

        // Maps only _id to the cell view; setViewValue, set as binder in onActivityCreated, fills
        // the whole cell from the other columns. The cursor stays null until the loader delivers
        // one.
        mAdapter = new SimpleCursorAdapter(mActivity, R.layout.item_cruise_view, null,
                new String[]{"_id"},
                new int[]{R.id.loCruiseItemView}, 0x00);

        mBackScope = null;
        mDownPageIndex = mUpPageIndex = 0;
        // Starting timestamp for the cells; the first initCruiseList keeps it, because
        // mChangeViewModeFlag is set on the next line.
        mLastUpdate = app.lastUpdate;
        mChangeViewModeFlag = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // make sure to save your variable in onSaveInstanceState()
        outState.putInt(KEY_MODE, mGvMode);
        outState.putParcelable(KEY_SCOPE, mScope);
        outState.putBoolean(KEY_INIT_FIN, mInitFinFlag);
        outState.putBoolean(KEY_FUTURE, mFutureFlag);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("CruiseGalleryFragment", "☆onCreateView");
        // Inflate the layout for this fragment
        View vFg = inflater.inflate(
                R.layout.fragment_cruise,
                container, false);

        RadioButton rdoVmPost = (RadioButton) vFg.findViewById(R.id.rdoVmPost);
        RadioButton rdoVmTake = (RadioButton) vFg.findViewById(R.id.rdoVmTake);
        RadioButton rdoVmSuteki = (RadioButton) vFg.findViewById(R.id.rdoVmSuteki);
        RadioButton rdoVmView = (RadioButton) vFg.findViewById(R.id.rdoVmView);

        mTxViewLabel = (TextView) vFg.findViewById(R.id.txViewMode);

        mTxViewLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the date-ordered modes open the picker. In those modes initCruiseList and
                // onScroll leave a Long millisecond value in the label's tag, and that value sets
                // the dialog's starting date.
                if (mGvMode == MODE_TAKE || mGvMode == MODE_POST) {
                    final Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis((Long) mTxViewLabel.getTag());

                    if (datePickerDialog == null) {
                        datePickerDialog = DatePickerDialog.newInstance(CruiseGalleryFragment.this,
                                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                                cal.get(Calendar.DAY_OF_MONTH));
                    } else {
                        datePickerDialog.initialize(CruiseGalleryFragment.this,
                                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                                cal.get(Calendar.DAY_OF_MONTH));
                    }
                    datePickerDialog.setYearRange(1800, 2100);
                    datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
                }
            }
        });

        // Pulling works only from the top; pages further down are loaded by the scroll listener
        // instead.
        mGvCruiseGallery = (PullToRefreshGridView) vFg.findViewById(R.id.gvCruiseGallery);
        mGvCruiseGallery.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mGvCruiseGallery.setShowViewWhileRefreshing(true);

        mRefreshListener = new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                Log.d("CruiseGalleryFragment", "onRefresh");
                // A pull made during the initial load is ignored.
                if (isListIniting) return;

                // An indicator that is still running is completed first, so only one is tracked.
                if (mRefreshView != null) {
                    closeRefreshView();
                }
                mRefreshView = refreshView;
                mRefreshView.setKeepScreenOn(true);

                // An up index of 0 means there is no newer page, so the whole list is rebuilt;
                // otherwise the next newer page is shown, from the cache or from the network.
                if (mUpPageIndex == 0) {
                    initCruiseList(mGvMode, mScope);
                } else {
                    getCruiseListNextFuture(false);
                }
            }
        };
        mGvCruiseGallery.setOnRefreshListener(mRefreshListener);

        mGvCruiseGallery.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<GridView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<GridView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Moves the mode radio group: back to its place on reset, up by its own height
                // while pulling, and up by 48 dp during a manual refresh.
                switch (state) {
                    case RESET:
                        mRdgViewMode.animate().y(0);
                        break;
                    case PULL_TO_REFRESH:
                        mRdgViewMode.animate().y(-mRdgViewMode.getHeight());
                        break;
                    case MANUAL_REFRESHING:
                        mRdgViewMode.animate().y(-MediaUtils326.dpToPx(app.getApplicationContext(), 48));
                        break;
                }
            }
        });

        mGvCruiseGallery.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The first touch scroll after a load lets the label start following dates.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    isFirstTime = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 最下端チェック
                if (mDownPageIndex > 0
                        && totalItemCount >= GRID_BLOCK_SIZE
                        && firstVisibleItem + GRID_BLOCK_SIZE > totalItemCount
                        && firstVisibleItem + GRID_BLOCK_SIZE > mDownPageIndex) {
                    // Runs when a downward page remains, at least one page is loaded, fewer than
                    // 32 items follow the first visible one, and the next index is not already
                    // past the view. Example: with 32 items, next index 33 and firstVisibleItem 2,
                    // 34 > 32 and 34 > 33, so index 33 is shown; the index then becomes 65, and
                    // the same position no longer passes.
                    getCruiseListNextPast();
                }

                // 最上端チェック→次の表示
                if (mUpPageIndex < 0
                        && firstVisibleItem == 0) {
                    // At the top only a prefetch is made; the newer page itself is shown on the
                    // next pull.
                    getCruiseListNextFuture(true);
                }

                // Example: firstVisibleItem 8 reads position 12, and firstVisibleItem 3 reads
                // position 3.
                if (!isFirstTime
                        && (mGvMode == MODE_TAKE || mGvMode == MODE_POST)) {
                    int pos;
                    if (firstVisibleItem > 4) {
                        pos = firstVisibleItem + 4;
                    } else {
                        pos = firstVisibleItem;
                    }
                    if (pos < totalItemCount) {
                        Cursor c = (Cursor) mAdapter.getItem(pos);
                        if (c != null) {
                            long l;
                            if (mGvMode == MODE_TAKE) {
                                // Columns 7 and 12 are mark_date and create_date in the projection
                                // order of onCreateLoader; reordering that projection breaks these
                                // reads.
                                l = c.getLong(7);
                            } else {
                                l = c.getLong(12);
                            }
                            mTxViewLabel.setText(FormatUtils326.strMatchLongDate(l));
                            // The tag supplies the date picker's starting date.
                            mTxViewLabel.setTag(l);
                        }
                    }
                }
            }
        });

        mRdgViewMode = (RadioGroup) vFg.findViewById(R.id.rdgViewMode);
        // The 300 ms duration applies to every later animate() on this group, including the pull
        // moves and the reset in onStop.
        mRdgViewMode.animate().setDuration(300);

        rdoVmPost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Keeps mLastUpdate unchanged through the rebuild that this switch starts.
                    mChangeViewModeFlag = true;
                    mGvMode = MODE_POST;
                    mFutureFlag = true;
                    mUpPageIndex = 0;
                    mScope.mStartTime = CruiseConfig.NULL_TIME;
                    // setRefreshing shows the spinner and onRefresh then calls initCruiseList, as
                    // mUpPageIndex is 0; the cleared start time makes the list start now.
                    mGvCruiseGallery.setRefreshing();
                    mRefreshListener.onRefresh(mGvCruiseGallery);
                }
            }
        });

        rdoVmTake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mChangeViewModeFlag = true;
                    mGvMode = MODE_TAKE;
                    // Only this mode sends future=false to the saver.
                    mFutureFlag = false;
                    mUpPageIndex = 0;
                    mScope.mStartTime = CruiseConfig.NULL_TIME;
                    mGvCruiseGallery.setRefreshing();
                    mRefreshListener.onRefresh(mGvCruiseGallery);
                }
            }
        });

        rdoVmSuteki.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mChangeViewModeFlag = true;
                    mGvMode = MODE_SUTEKI;
                    mFutureFlag = true;
                    mUpPageIndex = 0;
                    mScope.mStartTime = CruiseConfig.NULL_TIME;
                    mGvCruiseGallery.setRefreshing();
                    mRefreshListener.onRefresh(mGvCruiseGallery);
                }
            }
        });

        rdoVmView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mChangeViewModeFlag = true;
                    mGvMode = MODE_VIEW;
                    mFutureFlag = true;
                    mUpPageIndex = 0;
                    mScope.mStartTime = CruiseConfig.NULL_TIME;
                    mGvCruiseGallery.setRefreshing();
                    mRefreshListener.onRefresh(mGvCruiseGallery);
                }
            }
        });

        loGalleryFrame = (FrameLayout) vFg.findViewById(R.id.loGalleryFrame);

        txMsg = (TextView) vFg.findViewById(R.id.tx_msg_boad);

        return vFg;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cruise_gallery, menu);

        mMiCruise = menu.findItem(R.id.action_cruise);
        mMiMyPage = menu.findItem(R.id.action_mypage);
        mMiCamera = menu.findItem(R.id.action_camera);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The three actions show only when the drawer is neither about to open nor open and the
        // activity's overlay is hidden. The code casts to MainActivity, so the fragment needs that
        // host.
        if (!((MainActivity) mActivity).mDrawerPreOpen
                && !((MainActivity) mActivity).mDrawerLayout.isDrawerOpen(((MainActivity) mActivity).mDrawerMenu)
                && !((MainActivity) mActivity).mOverlay.isShow()) {
            mMiCruise.setVisible(true);
            mMiMyPage.setVisible(true);
            mMiCamera.setVisible(true);
        } else {
            mMiCruise.setVisible(false);
            mMiMyPage.setVisible(false);
            mMiCamera.setVisible(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("CruiseGalleryFragment", "☆onActivityCreate");

        // The binder must be set before the adapter gets a cursor, so that every cell goes through
        // setViewValue.
        mAdapter.setViewBinder(this);
        mGvCruiseGallery.setAdapter(mAdapter);

        // Prepare the loader.  Either re-connect with an existing one, or start a new one. You must always call initLoader().
        final LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(LOADER_CRUISE_CURSOR, null, this);
        // The saver loader is connected here with null args; each page later restarts it with a
        // bundle.
        loaderManager.initLoader(LOADER_CRUISE_SAVER, null, cruiseSaverCallback);

        // changeScope receives mScope itself, so no back scope is kept for this first load.
        if (mInitFinFlag) {
            Log.d("CruiseGalleryFragment", "initFin ok call change scope");
            changeScope(mScope, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("CruiseGalleryFragment", "☆onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CruiseGalleryFragment", "☆onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("CruiseGalleryFragment", "☆onPause");
    }

    @Override
    public void onStop() {
        // Pending list requests are dropped, and the indicator, the keep-screen-on flag and the
        // radio group are reset, so a later start does not find isListIniting still true.
        app.rqueue.cancelAll(TAG_API_CRUISE_LIST);
        isListIniting = false;
        closeRefreshView();
        mRdgViewMode.animate().y(0);
        super.onStop();
        Log.d("CruiseGalleryFragment", "☆onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("CruiseGalleryFragment", "☆onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("CruiseGalleryFragment", "☆onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("CruiseGalleryFragment", "☆onDetach");
    }

    public void cruiseListStart() {
        // 一覧リストが空の場合、再表示
        if (mAdapter.isEmpty()) {
            // Passing mScope itself keeps no back scope.
            changeScope(mScope, true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d("CruiseGalleryFragment", "☆onCreateLoader<Cursor>");
        // setViewValue and onScroll read these columns by position, so their order matters.
        String[] projection = {
                "_id",
                "chip_id",
                "net_img_thumbnail",
                "net_img_medium",
                "net_img_src",
                "latitude",
                "longitude",
                "mark_date",
                "title",
                "comment",
                "suteki_count",
                "view_count",
                "create_date",
                "up_date"
        };
        String sortOrder;
        // The sort follows mGvMode, which initCruiseList sets before it restarts this loader.
        switch (mGvMode) {
            case MODE_TAKE:
                sortOrder = "mark_date DESC";
                break;
            case MODE_SUTEKI:
                sortOrder = "suteki_count DESC";
                break;
            case MODE_VIEW:
                sortOrder = "view_count DESC";
                break;
            case MODE_POST:
            default:
                sortOrder = "create_date DESC";
                break;
        }
        // No selection is given, so all CruiseData rows show; initCruiseList deletes them before
        // each rebuild.
        return new CursorLoader(getActivity(), CruiseData.CONTENT_URI, projection, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d("CruiseGalleryFragment", "☆onLoadFinished Loader<Cursor>");
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d("CruiseGalleryFragment", "☆onLoaderReset Loader<Cursor>");
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        ((CruiseItemView) view).setCruiseItemListener(this);

        // The first four positions get a 48 dp top margin and the last row a 64 dp bottom margin;
        // for example, density 2.0 gives 96 and 128 px. When the cursor has four rows or fewer,
        // its last row gets only the top margin.
        int pos = cursor.getPosition();
        int topMargin = 0;
        int bottomMargin = 0;

        if (pos < 4) {
            topMargin = (int) (48 * app.density);
        } else if (cursor.isLast()) {
            bottomMargin = (int) (64 * app.density);
        }

        // The result tells SimpleCursorAdapter whether the view was bound here.
        return ((CruiseItemView) view).setValues(
                app.volleyImageLoader,
                pos,                    // sindex
                cursor.getLong(0),        // _id
                cursor.getLong(1),        // chip_id
                cursor.getString(2),    // thumbnail_url
                cursor.getDouble(5),    // latitude
                cursor.getDouble(6),    // longitude
                cursor.getLong(7),        // mark_date
                cursor.getLong(12),        // create_date
                cursor.getLong(11),        // view_count
                cursor.getInt(10),        // suteki_count
                mGvMode,                // mode
                mLastUpdate,            // lastUpdate
                topMargin,
                bottomMargin);
    }

    @Override
    public void onCruiseItemClick(CruiseItemView v) {
        Intent intent = new Intent(app.getApplicationContext(), PictureViewCruiseActivity.class);

        // The position sent is the negated integer tag of the item's frame, so that tag must be
        // set before any click.
        intent.putExtra(PictureViewCruisePageAdapter.KEY_POS, -(int) v.mFrame.getTag());
        intent.putExtra("lastUpdate", mLastUpdate);
        intent.putExtra("mode", mGvMode);

        startActivity(intent);
    }

    @Override
    public void onCruiseItemLongClick(CruiseItemView v) {
    }

    /**
     * Returns true when a saved scope was restored and reloaded, which tells the caller the press
     * was used. Because canBack is false here, no back scope is left afterwards.
     */
    boolean onBackPressed() {
        if (mBackScope != null) {
            mScope = mBackScope.clone();
            mBackScope = null;
            changeScope(mScope, false);
            return true;
        }
        return false;
    }

    /**
     * Ends the current load state: clears isListIniting and both keep-screen-on flags and
     * completes the pull indicator. It is called on success, on an empty result, on error and on
     * stop, and does nothing to the view when none is tracked.
     */
    private void closeRefreshView() {
        isListIniting = false;
        final Activity acv = getActivity();
        if (acv != null) {
            acv.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (mRefreshView != null) {
            mRefreshView.setKeepScreenOn(false);
            mRefreshView.onRefreshComplete();
            mRefreshView = null;
        }
    }

    /**
     * Rebuilds the list from scratch. It clears the cache and the provider rows, restarts the
     * cursor loader for the mode, and sets both indices and the label. It then requests page 1
     * together with its prefetch and, when a start time is set, a prefetch of the first newer
     * page.
     */
    private void initCruiseList(int order, Scope scope) {
        if (isListIniting) {
            return;
        }
        // A mode switch keeps the cell timestamp; a plain reload reads it again from the
        // application.
        if (mChangeViewModeFlag) {
            mChangeViewModeFlag = false;
        } else {
            mLastUpdate = app.lastUpdate;
        }
        final Activity activity = getActivity();
        // Without a host or a scope nothing is fetched, and both directions end.
        if (activity == null || scope == null) {
            closeRefreshView();
            mDownPageIndex = mUpPageIndex = 0;
            return;
        }
        // Set before any request, so the scroll and pull handlers stay out until closeRefreshView.
        isListIniting = true;
        cacheMap.clear();
        final ContentResolver contentResolver = activity.getContentResolver();
        // Deleting every provider row empties the grid before the new pages arrive.
        contentResolver.delete(CruiseData.CONTENT_URI, null, null);
        mGvMode = order;
        try {
            getLoaderManager().restartLoader(LOADER_CRUISE_CURSOR, null, this);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        long dt;
        // With no start time the list begins now and has nothing newer; with a start time, an up
        // index of -1 allows newer pages.
        if (scope.mStartTime == CruiseConfig.NULL_TIME) {
            dt = System.currentTimeMillis();
            mUpPageIndex = 0;
        } else {
            dt = scope.mStartTime;
            mUpPageIndex = -1;
        }
        mDownPageIndex = 1;
        switch (mGvMode) {
            case MODE_TAKE:
                mTxViewLabel.setText(R.string.order_take);
                mTxViewLabel.setTag(dt);
                break;
            case MODE_SUTEKI:
                mTxViewLabel.setText(R.string.order_suteki);
                mTxViewLabel.setTag(null);
                break;
            case MODE_POST:
                mTxViewLabel.setText(R.string.order_post);
                mTxViewLabel.setTag(dt);
                break;
            case MODE_VIEW:
                mTxViewLabel.setText(R.string.order_view);
                mTxViewLabel.setTag(null);
                break;
            default:
                mTxViewLabel.setText("");
                mTxViewLabel.setTag(null);
                break;
        }
        txMsg.setText(ScopeHelper.toString(activity, scope));
        isFirstTime = true;

        // Always true here, since the down index was just set to 1. The first call shows index 1
        // and moves the down index to 33; the second call reads the index after that change and
        // prefetches 33 into the cache.
        if (mDownPageIndex > 0) {
            getCruiseList(activity, scope, order, 1, mDownPageIndex, false);
            getCruiseList(activity, scope, order, 1, mDownPageIndex, true);
        }
        if (mUpPageIndex < 0) {
            // Only a prefetch into cache index -1; that page is shown when the user next pulls.
            getCruiseList(activity, scope, order, 0, -mUpPageIndex, true);
        }
        // curscope => cursave
        if (scope.mEnabled) {
            app.saveScope(scope.mCenterLat, scope.mCenterLng, scope.mRDegree);
        }
    }

    /**
     * Shows the cached or fetched page at the down index and prefetches the page after it, in the
     * same way initCruiseList does.
     */
    private void getCruiseListNextPast() {
        if (isListIniting) return;
        if (mDownPageIndex == 0) return;

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        getCruiseList(activity, mScope, mGvMode, 1, mDownPageIndex, false);
        getCruiseList(activity, mScope, mGvMode, 1, mDownPageIndex, true);
    }

    /**
     * With cacheflag, only the page at the up index is prefetched. Without it, that page is shown
     * and the next one prefetched; for example, up index -1 shows -1, moves to -33 and prefetches
     * -33.
     */
    private void getCruiseListNextFuture(boolean cacheflag) {
        if (isListIniting) return;
        if (mUpPageIndex == 0) return;

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (cacheflag) {
            getCruiseList(activity, mScope, mGvMode, 0, -mUpPageIndex, true);
        } else {
            getCruiseList(activity, mScope, mGvMode, 0, -mUpPageIndex, false);
            getCruiseList(activity, mScope, mGvMode, 0, -mUpPageIndex, true);
        }
    }

    /**
     * Handles one page request, with vector 1 for downward and vector 0 for upward and index as
     * the positive start index. Without cacheflag the page is shown and that direction's index
     * moves on by 32; with it the page is only fetched into cacheMap. A cached page is used before
     * going to the network.
     */
    synchronized private void getCruiseList(final Context context, final Scope scope, int order, final int vector, final int index, boolean cacheflag) {
        Log.d("getCruiseList", "★Scope StartDate:" + FormatUtils326.strMatchLongDateTime(scope.mStartTime));
        final int cix = getCacheIndex(vector, index);
        // Skips index 0, indices already passed in their direction, and directions that have
        // ended. Example: with down index 65, cix 33 returns here, since page 33 was already
        // shown.
        if (cix == 0 || (cix > 0 && (cix < mDownPageIndex || mDownPageIndex == 0)) || (cix < 0 && (cix > mUpPageIndex || mUpPageIndex == 0))) {
            return;
        }
        // Keep-screen-on is set only for pages that are shown; closeRefreshView clears it.
        if (!cacheflag) {
            Activity acv = getActivity();
            if (acv != null) {
                acv.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            if (cix > 0) {
                // Example: cix 33 sets the down index to 65, and cix -1 sets the up index to -33.
                mDownPageIndex = cix + GRID_BLOCK_SIZE;
            } else {
                mUpPageIndex = cix - GRID_BLOCK_SIZE;
            }
        }

        final String cv = cacheMap.get(cix);
        if (cv != null) {
            // A prefetch that finds a cached entry does nothing; a page being shown uses up the
            // entry.
            if (!cacheflag) {
                cacheMap.remove(cix);
                Log.d("getCruiseList", "cash:" + index);
                // An empty entry ends the direction; in the upward direction the start time is
                // also cleared, so the next pull rebuilds from now. Calling the saver callback
                // with nulls closes the indicator.
                if (TextUtils.isEmpty(cv)) {
                    if (cix > 0) {
                        mDownPageIndex = 0;
                    } else {
                        mUpPageIndex = 0;
                        scope.mStartTime = CruiseConfig.NULL_TIME;
                    }
                    cruiseSaverCallback.onLoadFinished(null, null);
                } else {
                    try {
                        final JSONArray cl = new JSONArray(cv);
                        // A short page is still saved, but it is the last one in its direction.
                        if (cl.length() < GRID_BLOCK_SIZE) {
                            if (cix > 0) {
                                mDownPageIndex = 0;
                            } else {
                                mUpPageIndex = 0;
                                scope.mStartTime = CruiseConfig.NULL_TIME;
                            }
                        }
                        // 次の画像ダウンロードを実行
                        Bundle bundle = new Bundle();
                        bundle.putString("chiplist", cv);
                        bundle.putBoolean("future", mFutureFlag);
                        bundle.putInt("vector", vector);
                        try {
                            // forceLoad starts the restarted saver loader on this bundle; if the
                            // restart throws, the callback is called with nulls so the indicator
                            // still closes.
                            getLoaderManager().restartLoader(LOADER_CRUISE_SAVER, bundle, cruiseSaverCallback).forceLoad();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            cruiseSaverCallback.onLoadFinished(null, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cruiseSaverCallback.onLoadFinished(null, null);
                    }
                }
            }
        } else {
            Log.d("getCruiseList", "nwk:" + index);

            double slat, wlng, nlat, elng;
            // A null or disabled scope, or one with a 180 degree radius, sends all-zero bounds
            // instead of its box.
            if (scope == null || scope.mEnabled == false || scope.mRDegree == 180.0) {
                slat = 0;
                wlng = 0;
                nlat = 0;
                elng = 0;
            } else {
                slat = scope.mSouthLat;
                wlng = scope.mWestLng;
                nlat = scope.mNorthLat;
                elng = scope.mEastLng;
            }
            long startDate;
            // Same start-time rule as initCruiseList: with no start time, the list starts now.
            if (scope == null || scope.mStartTime == CruiseConfig.NULL_TIME) {
                startDate = System.currentTimeMillis();
            } else {
                startDate = scope.mStartTime;
            }
            // NetWork Start
            ApiCruiseList apiCruiseList = new ApiCruiseList(context, CruiseConfig.DEV_FLAG) {
                @Override
                protected void ResultOK(String token, JSONArray chipList, int cindex, boolean cacheflag) {
                    app.saveToken(token, 0, System.currentTimeMillis());
                    // A prefetch stores an empty string for an empty page, so that using it later
                    // can tell it apart from a missing entry.
                    if (cacheflag) {
                        if (chipList != null && chipList.length() == 0) {
                            cacheMap.put(cindex, "");
                        } else {
                            cacheMap.put(cindex, chipList.toString());
                        }
                    } else {
                        // A page shown straight from the network follows the same rules as a
                        // cached entry: an empty page ends the direction and closes the indicator,
                        // and a short page ends it after being saved.
                        if (chipList != null && chipList.length() == 0) {
                            if (cindex > 0) {
                                mDownPageIndex = 0;
                            } else {
                                mUpPageIndex = 0;
                                scope.mStartTime = CruiseConfig.NULL_TIME;
                            }
                            cruiseSaverCallback.onLoadFinished(null, null);
                        } else {
                            Log.d("Gallery Fragment chilList count:", chipList.length());
                            if (chipList.length() < GRID_BLOCK_SIZE) {
                                if (cindex > 0) {
                                    mDownPageIndex = 0;
                                } else {
                                    mUpPageIndex = 0;
                                    scope.mStartTime = CruiseConfig.NULL_TIME;
                                }
                            }
                            // 次の画像ダウンロードを実行
                            Bundle bundle = new Bundle();
                            bundle.putString("chiplist", chipList.toString());
                            bundle.putBoolean("future", mFutureFlag);
                            bundle.putInt("vector", vector);
                            try {
                                getLoaderManager().restartLoader(LOADER_CRUISE_SAVER, bundle, cruiseSaverCallback).forceLoad();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                closeRefreshView();
                            }
                        }
                    }
                }

                @Override
                protected void ResultError(String token, boolean cacheflag, int errCd, String errMsg) {
                    app.saveToken(token, errCd);
                    // Only a failed request for a displayed page closes the pull indicator, and
                    // with it the keep-screen-on flag its request set. A failed prefetch leaves
                    // them as they are.
                    if (!cacheflag) {
                        closeRefreshView();
                    }
                    Toast.makeText(app.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                }
            };
            // The request carries the order, start date, direction, start index and page size 32,
            // and is tagged so that onStop can cancel it.
            apiCruiseList.setBasicParam(app.mineniaId, app.themeId)
                    .setListParam(order, startDate, vector, index, GRID_BLOCK_SIZE)
                    .setArea(slat, wlng, nlat, elng)
                    .exec(app.rqueue, app.token, cacheflag, TAG_API_CRUISE_LIST);
        }
    }

    /**
     * Signs the index by direction: vector 0 gives -index and any other vector gives index; for
     * example, vector 0 with 33 gives -33.
     */
    private int getCacheIndex(int vector, int index) {
        return (vector == 0) ? -index : index;
    }

    /**
     * Installs a clone of the scope, ends both directions and starts a pull; because the up index
     * is 0, its onRefresh rebuilds the list.
     */
    void changeScope(Scope scope, boolean canBack) {
        // With canBack, a new scope keeps the one it replaces, which a back press restores.
        mBackScope = (canBack && mScope != null && scope != mScope) ? mScope : null;
        mDownPageIndex = mUpPageIndex = 0;
        if (scope == null) {
            mScope = new Scope();
        } else {
            mScope = scope.clone();
        }
        mGvCruiseGallery.setRefreshing();
        mRefreshListener.onRefresh(mGvCruiseGallery);
    }

    /**
     * Callbacks for the saver loader, also called directly with nulls to finish a load that saves
     * nothing.
     */
    private LoaderManager.LoaderCallbacks<Bundle> cruiseSaverCallback = new LoaderManager.LoaderCallbacks<Bundle>() {
        @Override
        public Loader<Bundle> onCreateLoader(int id, Bundle args) {
            Log.d("cruiseSaverCallback", "onCreateLoader");

            // args carries the chiplist JSON, the future flag and the vector from getCruiseList.
            return new CruiseLocalSaver(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
            // 上・下端にて最終ページ処理
            if (data != null) {
                // A result with count 0 ends its direction. vector defaults to 1, so a missing
                // value ends the downward direction. Every call, including one with null data,
                // closes the indicator.
                int cnt = data.getInt("count", 0);
                int v = data.getInt("vector", 1);
                if (cnt == 0) {
                    if (v == 0) {
                        mUpPageIndex = 0;
                    } else {
                        mDownPageIndex = 0;
                    }
                }
            }
            closeRefreshView();
        }

        @Override
        public void onLoaderReset(Loader<Bundle> loader) {
            closeRefreshView();
        }
    };

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Picking today clears the start time, so the list starts now; any other day starts at
        // 23:59:59 of that day, so the list shows entries up to its end.
        if (mScope == null) {
            mScope = new Scope();
        }
        Calendar cal = Calendar.getInstance();

        if (year == cal.get(Calendar.YEAR) && month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH)) {
            mScope.mStartTime = CruiseConfig.NULL_TIME;
        } else {
            cal.set(year, month, day, 23, 59, 59);
            mScope.mStartTime = cal.getTimeInMillis();
        }
        // changeScope gets mScope itself, so no back scope is kept for a date change.
        changeScope(mScope, true);
    }

}
