/*
 * Drives a modal overlay drawn over a base layout. setLayer binds the overlay's child views and
 * click handlers once; callers then chain clear(), the setters and show(), and a button, message
 * or list click reports back and hides the overlay. show() picks which of the spinner, progress
 * bar or list to display and hides empty texts and buttons. It also locks the base layout when
 * that layout implements IOverlayBlock, disables the action bar home button and can keep the
 * screen on. hide() undoes each of these, and mShow tracks the state reported by isShow().
 */
package com.minenia.picturebbs.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class OverlayLayout extends FrameLayout {
	public final static int BG_COLOR = Color.parseColor("#CC000000");//a kind of semitransparent black
	/**
	 * These are the values for setType; any other value shows neither a progress view nor the
	 * list.
	 */
	public final static int MY_PROGRESS_NONE = 0;
	public final static int MY_PROGRESS_CIRCLE = 1;
	public final static int MY_PROGRESS_BAR = 2;
	public final static int MY_LIST = 3;

	/**
	 * All view fields are null until setLayer runs, so every method that touches them needs
	 * setLayer to be called first.
	 */
	protected Activity mActivity;
	protected ViewGroup mBaseLayer;
	protected LinearLayout mOverlayer;
	protected ProgressBar mPrgCircle;
	protected ProgressBar mPrgBar;
	protected TextView mTxtTitle;
	protected TextView mTxtMsg;
	protected ListView mList;
	protected Button mCancelBtn;
	protected Button mOKBtn;

	protected int mBgColor;

	protected int mProgressType;
	protected String mTitle;
	protected String mMessage;
	protected String mCancelBtnLabel;
	protected String mOKBtnLabel;
	protected int mMax;
	protected int mStart;
	/**
	 * A caller-chosen number passed back to the cancel, OK and message callbacks, so one listener
	 * can serve several screens; clear() resets it to 0.
	 */
	protected int mScreenId;

	/**
	 * The keep-screen-on flag is added when the overlay is shown and removed when it is hidden, or
	 * when it is cleared while showing.
	 */
	protected boolean mKeepOnScreen;
	protected boolean mShow;

	protected OverlayCancelListener mOverlayCancelListener;
	protected OverlayOkListener mOverlayOkListener;
	protected OverlayMsgListener mOverlayMsgListener;
	protected OverlayListListener mOverlayListListener;

	public OverlayLayout(Context context) {
		super(context);
	}
	public OverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLayer(Activity activity, ViewGroup baselayout, LinearLayout overlayout){
		setLayer(activity, baselayout, overlayout, null);
	}
	/**
	 * bgcolor is any string Color.parseColor accepts, such as "#80000000"; null or an unparseable
	 * value falls back to BG_COLOR.
	 */
	public void setLayer(Activity activity, ViewGroup baselayout, LinearLayout overlayout, String bgcolor){
		mActivity = activity;
		mBaseLayer = baselayout;
		mOverlayer = overlayout;
		mPrgCircle = (ProgressBar) mOverlayer.findViewById(R.id.pgbCircle);
		mPrgBar = (ProgressBar) mOverlayer.findViewById(R.id.pgbProgress);
		mTxtTitle = (TextView) mOverlayer.findViewById(R.id.txtProgressTitle);
		mTxtMsg = (TextView) mOverlayer.findViewById(R.id.txtProgressMsg);
		mTxtMsg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(mOverlayMsgListener!=null)
					mOverlayMsgListener.onClickMsg(mScreenId);
			}
		});

		mList = (ListView) mOverlayer.findViewById(R.id.listOverlay);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parentview, View view, int position, long id){
				// The listener runs before hide(), so it still sees mShow as true.
				mOverlayListListener.onClickList(position);
				hide();
			}
		});

		mCancelBtn = (Button) mOverlayer.findViewById(R.id.btnProgressCancel);
		mCancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Cancel and OK both hide the overlay after notifying, whether or not a listener
				// is set.
				if(mOverlayCancelListener!=null)
					mOverlayCancelListener.onClickCancelBtn(mScreenId);
				hide();
			}
		});
		mOKBtn = (Button) mOverlayer.findViewById(R.id.btnProgressOK);
		mOKBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(mOverlayOkListener!=null)
					mOverlayOkListener.onClickOkBtn(mScreenId);
				hide();
			}
		});

		setBgColor(bgcolor);
	}
	public void show(){
		// mMax and mStart reach the bar only here, and only for MY_PROGRESS_BAR. For example,
		// after clear() and setType(MY_PROGRESS_BAR), the bar shows 0 of 100.
		switch(mProgressType){
			case MY_PROGRESS_BAR :
				mPrgCircle.setVisibility(View.GONE);
				mList.setVisibility(View.GONE);
				mPrgBar.setVisibility(View.VISIBLE);
				mPrgBar.setMax(mMax);
				mPrgBar.setProgress(mStart);
				break;
			case MY_PROGRESS_CIRCLE:
				mPrgBar.setVisibility(View.GONE);
				mList.setVisibility(View.GONE);
				mPrgCircle.setVisibility(View.VISIBLE);
				break;
			case MY_LIST:
				mPrgBar.setVisibility(View.GONE);
				mPrgCircle.setVisibility(View.GONE);
				mList.setVisibility(View.VISIBLE);
				break;
			default:
				mPrgCircle.setVisibility(View.GONE);
				mPrgBar.setVisibility(View.GONE);
				mList.setVisibility(View.GONE);
				break;
		}

		// Null or empty texts collapse their views with GONE, so no blank space is left.
		if(TextUtils.isEmpty(mTitle))
			mTxtTitle.setVisibility(View.GONE);
		else{
			mTxtTitle.setText(mTitle);
			mTxtTitle.setVisibility(View.VISIBLE);
		}

		if(TextUtils.isEmpty(mMessage))
			mTxtMsg.setVisibility(View.GONE);
		else{
			mTxtMsg.setText(mMessage);
			mTxtMsg.setVisibility(View.VISIBLE);
		}

		if(TextUtils.isEmpty(mCancelBtnLabel))
			mCancelBtn.setVisibility(View.GONE);
		else{
			mCancelBtn.setText(mCancelBtnLabel);
			mCancelBtn.setVisibility(View.VISIBLE);
		}

		if(TextUtils.isEmpty(mOKBtnLabel))
			mOKBtn.setVisibility(View.GONE);
		else{
			mOKBtn.setText(mOKBtnLabel);
			mOKBtn.setVisibility(View.VISIBLE);
		}

		mOverlayer.setVisibility(View.VISIBLE);
		mShow = true;

		// The base layer is locked only if it implements IOverlayBlock. The activity calls are
		// guarded by isFinishing(), so the home button, options menu and screen flag are touched
		// only while the activity is alive.
		if(mBaseLayer instanceof IOverlayBlock)
			((IOverlayBlock)mBaseLayer).lock();

		if(mActivity!=null && !mActivity.isFinishing()){
			ActionBar actionbar = mActivity.getActionBar();
			if(actionbar!=null)
				actionbar.setHomeButtonEnabled(false);
			mActivity.invalidateOptionsMenu();

			if(mKeepOnScreen)
				mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	public void hide(){
		// Mirrors show(): it unlocks the base layer, re-enables home and clears the keep-screen-on
		// flag if mKeepOnScreen is still set. Calling it twice repeats these steps.
		mOverlayer.setVisibility(View.GONE);

		if(mBaseLayer instanceof IOverlayBlock)
			((IOverlayBlock)mBaseLayer).unlock();

		mShow = false;
		if(mActivity!=null && !mActivity.isFinishing()){
			ActionBar actionbar = mActivity.getActionBar();
			if(actionbar!=null)
				actionbar.setHomeButtonEnabled(true);
			mActivity.invalidateOptionsMenu();

			if(mKeepOnScreen)
				mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	/**
	 * Resets content, callbacks, screen id and progress range for a new screen. The list listener
	 * and background colour keep their values, and the overlay view's visibility is left as it is,
	 * though mShow becomes false.
	 */
	public OverlayLayout clear(){
		mOverlayOkListener = null;
		mOverlayCancelListener = null;
		mOverlayMsgListener = null;

		mScreenId = 0;
		mProgressType = MY_PROGRESS_NONE;
		mTitle = null;
		mMessage = null;
		mCancelBtnLabel = null;
		mOKBtnLabel = null;

		// The default range is 0 to 100. It is pushed to the bar at once, so a stale value is not
		// visible before show().
		mMax = 100;
		mStart = 0;
		mPrgBar.setMax(mMax);
		mPrgBar.setProgress(mStart);

		mList.setAdapter(null);

		// A shown overlay that kept the screen on gives that up, as hide() would.
		if(mKeepOnScreen && mShow && mActivity!=null)
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mKeepOnScreen = false;
		mShow = false;

		return this;
	}
	public OverlayLayout setBgColor(String bgcolor){
		try{
			mBgColor = bgcolor==null ? BG_COLOR : Color.parseColor(bgcolor);
		}catch(IllegalArgumentException e){
			mBgColor = BG_COLOR;
		}
		mOverlayer.setBackgroundColor(mBgColor);
		return this;
	}
	/**
	 * Changes the bar only; mStart is untouched, so a later show() sets the bar back to mStart.
	 */
	public void updateProgress(int val){
		mPrgBar.setProgress(val);
	}
	/**
	 * Visibility is not changed here. If show() hid the message view because the message was
	 * empty, the new text stays hidden until the next show().
	 */
	public void updateMessage(String msg){
		mMessage = msg;
		mTxtMsg.setText(mMessage);
	}
	public OverlayLayout setType(int type){
		mProgressType = type;
		return this;
	}
	public OverlayLayout setTitle(String title){
		mTitle = title;
		return this;
	}
	public OverlayLayout setMessage(String msg){
		mMessage = msg;
		return this;
	}
	public OverlayLayout setCancelBtn(String label){
		mCancelBtnLabel = label;
		return this;
	}
	public OverlayLayout setOKBtn(String label){
		mOKBtnLabel = label;
		return this;
	}
	public OverlayLayout setMax(int max){
		mMax = max;
		return this;
	}
	public OverlayLayout setStart(int start){
		mStart = start;
		return this;
	}
	/**
	 * Builds the adapter at once, with mActivity as context and the location_list_item row layout;
	 * the list is shown only when the type is MY_LIST.
	 */
	public OverlayLayout setListStrings(List<String> stringList) {
		ArrayAdapter<String> listAdaptor = new ArrayAdapter<String>(mActivity, R.layout.location_list_item, stringList);
		mList.setAdapter(listAdaptor);
		return this;
	}
	public OverlayLayout setScreenId(int screenId){
		mScreenId = screenId;
		return this;
	}
	public OverlayLayout setKeepOnScreen(boolean on){
		mKeepOnScreen = on;
		return this;
	}
	public OverlayLayout setOkListener(OverlayOkListener listener){
		mOverlayOkListener = listener;
		return this;
	}
	public OverlayLayout setCancelListener(OverlayCancelListener listener){
		mOverlayCancelListener = listener;
		return this;
	}
	public OverlayLayout setMsgListener(OverlayMsgListener listener){
		mOverlayMsgListener = listener;
		return this;
	}
	public OverlayLayout setListListener(OverlayListListener listener){
		mOverlayListListener = listener;
		return this;
	}
	public boolean isShow(){
		return mShow;
	}
	/**
	 * Implemented by a base layout that wants lock() called on show() and unlock() called on
	 * hide().
	 */
	public interface IOverlayBlock {
		public void lock();
		public void unlock();
	}
	public interface OverlayCancelListener {
		public void onClickCancelBtn(int screenId);
	}
	public interface OverlayOkListener {
		public void onClickOkBtn(int screenId);
	}
	public interface OverlayMsgListener {
		public void onClickMsg(int screenId);
	}
	/**
	 * position is the zero-based row index in the list set by setListStrings.
	 */
	public interface OverlayListListener {
		public void onClickList(int position);
	}
}
