/*
 * Hosts a multi-page account flow with start, login, phone or email creation, show-user-info and
 * set-user-info pages, placing one fragment at a time in the container. Its shared parameters come
 * from the launching intent or saved state, and each new fragment gets them as its arguments.
 * Fragments send their Volley requests through addRequest, which blocks the container behind a
 * progress overlay. The listener callbacks then hide that overlay, switch it to an error message
 * with showMsg, change the page, or finish through returnResult. The request queue runs only
 * between onResume and onPause.
 */
package com.minenia.lib;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evrofen.lib.base.Log;

public class StartActivity extends FragmentActivity implements
		StartFragment.StartFragmentListener, LoginFragment.LoginFragmentListener,
		CreateFragment.CreateFragmentListener, SetUIFragment.SetUIFragmentListener,
		ShowUIFragment.ShowUIFragmentListener {

	private static final String TAG_FRAGMENT_START = "TAG_FRGM_START";
	private static final String TAG_FRAGMENT_LOGIN = "TAG_FRGM_LOGIN";
	private static final String TAG_FRAGMENT_CREATE = "TAG_FRGM_CREATE";
	private static final String TAG_FRAGMENT_SHOWUI = "TAG_FRGM_SHOWUI";
	private static final String TAG_FRAGMENT_SETUI = "TAG_FRGM_SETUI";
	/**
	 * Fragments tag their requests with this, so the overlay's cancel button can drop all of them
	 * with one cancelAll.
	 */
	public static final String TAG_REQUEST = "START_REQUEST";

	private RequestQueue mRQ;
	private ProgressBar mProgress;
	private FrameLayout mLoOverlay;
	private String mMineniaId;
	private int mThemeId;
	private String mToken;
	private int mDevFlag;
	private String mAppId;
	private String mLoginId;
	private String mUA;
	private String mPolicyUrl;
	private Button mBtnOverlayCancel;
	private Button mBtnOverlayOK;
	private FrameLayout mFragmentFrame;
	private TextView mTxtOverlayMsg;
	/**
	 * A value of -1 means no page has been chosen yet; initializePage then picks one from mMode
	 * and writes the result back here.
	 */
	private int mPage;
	private int mMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("StartActivity", "onCreate");
		setContentView(R.layout.activity_start);
		if (savedInstanceState == null) {
			Log.d("StartActivity", "no saved");
			Bundle bundle = getIntent().getExtras();
			loadParam(bundle);
		} else {
			Log.d("StartActivity", "saved");
			loadParam(savedInstanceState);
		}

		// finish() only schedules the close, so the rest of onCreate still runs and the views are
		// still set up.
		if (TextUtils.isEmpty(mAppId)) {
			finish();
		}

		// Stays empty if the package lookup fails, and the user agent is then built with an empty
		// app version.
		String versionName = "";
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The user agent string is rebuilt on each create instead of being saved, and reaches the
		// fragments as KEY_UA.
		mUA = getString(R.string.minenia_lib_start_user_agent,
				ApiConfig.LIB_VERSION, getPackageName(), versionName);
		mRQ = Volley.newRequestQueue(getApplicationContext());
		mFragmentFrame = (FrameLayout) findViewById(R.id.fragmentContainer);
		mLoOverlay = (FrameLayout) findViewById(R.id.loOverlay);
		mProgress = (ProgressBar) findViewById(R.id.pgbCircle);
		mTxtOverlayMsg = (TextView) findViewById(R.id.txtOverlayMsg);
		mBtnOverlayOK = (Button) findViewById(R.id.btnOverlayOK);
		// Puts the overlay back into progress mode, with the spinner and cancel button shown and
		// the message and OK hidden, then hides it so the next addRequest shows a spinner.
		mBtnOverlayOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLoOverlay.setVisibility(View.GONE);
				mTxtOverlayMsg.setVisibility(View.GONE);
				mBtnOverlayOK.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
				mBtnOverlayCancel.setVisibility(View.VISIBLE);
				mFragmentFrame.setEnabled(true);
			}
		});
		mBtnOverlayCancel = (Button) findViewById(R.id.btnOverlayCancel);
		// Volley does not deliver responses for cancelled requests, so no fragment callback hides
		// the overlay; it is hidden here instead.
		mBtnOverlayCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mRQ.cancelAll(TAG_REQUEST);
				mLoOverlay.setVisibility(View.GONE);
				mFragmentFrame.setEnabled(true);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("StartActivity", "onNewInstance");
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			loadParam(bundle);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("StartActivity", "onResume");
		if (mRQ != null) {
			mRQ.start();
		}
		// A fragment is added only when none with the page's tag is present, so resuming on the
		// same page keeps the existing fragment and its state.
		initializePage(mMode, mPage);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mRQ != null) {
			mRQ.stop();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("StartActivity", "onSavedInstancestate");
		outState.putString("KEY_APP_ID", mAppId);
		outState.putString("KEY_LOGIN_ID", mLoginId);
		outState.putInt("KEY_PAGE", mPage);
		outState.putInt("KEY_MODE", mMode);
		outState.putInt("KEY_DEV_FLAG", mDevFlag);
		outState.putString("KEY_MINENIA_ID", mMineniaId);
		outState.putInt("KEY_THEME_ID", mThemeId);
		outState.putString("KEY_TOKEN", mToken);
		outState.putString("KEY_POLICY_URL", mPolicyUrl);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		loadParam(savedInstanceState);
		Log.d("StartActivity", "onRestore");
	}

	/**
	 * With a bundle, missing strings become null, the mode defaults to MODE_CREATE_PHONE_LOGIN and
	 * the page to -1. Without a bundle, strings are reset to empty instead, and the policy URL to
	 * null.
	 */
	private void loadParam(Bundle bundle) {
		Log.d("StartActivity", "loadParam");
		if (bundle != null) {
			mMineniaId = bundle.getString("KEY_MINENIA_ID");
			mThemeId = bundle.getInt("KEY_THEME_ID", 0);
			mToken = bundle.getString("KEY_TOKEN");
			mDevFlag = bundle.getInt("KEY_DEV_FLAG", 0);
			mAppId = bundle.getString("KEY_APP_ID");
			mLoginId = bundle.getString("KEY_LOGIN_ID");
			mMode = bundle.getInt("KEY_MODE", ApiConfig.MODE_CREATE_PHONE_LOGIN);
			mPage = bundle.getInt("KEY_PAGE", -1);
			mPolicyUrl = bundle.getString("KEY_POLICY_URL");

		} else {
			mMineniaId = "";
			mThemeId = 0;
			mToken = "";
			mDevFlag = 0;
			mAppId = "";
			mLoginId = "";
			mMode = ApiConfig.MODE_CREATE_PHONE_LOGIN;
			mPage = -1;
			mPolicyUrl = null;
		}
	}

	/**
	 * Takes a new snapshot of the current fields on each call, so a fragment's arguments show the
	 * state at the moment that fragment is created.
	 */
	private Bundle getFragmentArgs() {
		Bundle bundle = new Bundle();
		bundle.putString("KEY_MINENIA_ID", mMineniaId);
		bundle.putInt("KEY_THEME_ID", mThemeId);
		bundle.putString("KEY_TOKEN", mToken);
		bundle.putString("KEY_APP_ID", mAppId);
		bundle.putString("KEY_LOGIN_ID", mLoginId);
		bundle.putInt("KEY_PAGE", mPage);
		bundle.putInt("KEY_MODE", mMode);
		bundle.putInt("KEY_DEV_FLAG", mDevFlag);
		bundle.putString("KEY_UA", mUA);
		bundle.putString("KEY_POLICY_URL", mPolicyUrl);
		return bundle;
	}

	private void initializePage(int mode, int page) {
		initializePage(mode, page, null);
	}

	/**
	 * A negative page is resolved from the mode first. For example, mode MODE_LOGIN with page -1
	 * gives PAGE_LOGIN, and any other mode gives PAGE_START. mPage is updated before the
	 * transaction, so onBackPressed and onSaveInstanceState see the new page.
	 */
	private void initializePage(int mode, int page, Bundle bundle) {
		Fragment fragment;
		Log.d("Activity iniPage", "p:" + page + " m:" + mode);
		if (page < 0) {
			switch (mode) {
			case ApiConfig.MODE_LOGIN:
				page = ApiConfig.PAGE_LOGIN;
				break;
			default:
				page = ApiConfig.PAGE_START;
				break;
			}
		}

		// fragmentの管理オブジェクトの取得
		FragmentManager fm = getSupportFragmentManager();
		mPage = page;
		if (bundle == null) {
			bundle = getFragmentArgs();
		}

		switch (page) {
		case ApiConfig.PAGE_LOGIN:
			// When a fragment with this tag already exists, nothing happens and the given bundle
			// is ignored.
			fragment = fm.findFragmentByTag(TAG_FRAGMENT_LOGIN);
			if (fragment == null) {
				FragmentTransaction ft = fm.beginTransaction();
				Log.d("Activity iniPage", "login replace");

				ft.replace(R.id.fragmentContainer,
						LoginFragment.createInstance(bundle),
						TAG_FRAGMENT_LOGIN);
				ft.commit();
			}
			break;
		// Both creation pages use CreateFragment under a single tag.
		case ApiConfig.PAGE_CREATE_PHONE:
		case ApiConfig.PAGE_CREATE_EMAIL:
			fragment = fm.findFragmentByTag(TAG_FRAGMENT_CREATE);
			if (fragment == null) {
				FragmentTransaction ft = fm.beginTransaction();
				Log.d("Activity iniPage", "create replace");

				ft.replace(R.id.fragmentContainer,
						CreateFragment.createInstance(bundle),
						TAG_FRAGMENT_CREATE);
				ft.commit();
			}
			break;
		case ApiConfig.PAGE_SHOW_USER_INFO:
			fragment = fm.findFragmentByTag(TAG_FRAGMENT_SHOWUI);
			if (fragment == null) {
				FragmentTransaction ft = fm.beginTransaction();
				Log.d("Activity iniPage", "setUi replace");
				ft.replace(R.id.fragmentContainer,
						ShowUIFragment.createInstance(bundle),
						TAG_FRAGMENT_SHOWUI);
				ft.commit();
			}
			break;
		case ApiConfig.PAGE_SET_USER_INFO:
			fragment = fm.findFragmentByTag(TAG_FRAGMENT_SETUI);
			if (fragment == null) {
				FragmentTransaction ft = fm.beginTransaction();
				Log.d("Activity iniPage", "setUi replace");
				ft.replace(R.id.fragmentContainer,
						SetUIFragment.createInstance(bundle),
						TAG_FRAGMENT_SETUI);
				ft.commit();
			}
			break;
		// Covers PAGE_START and any page number without its own case.
		default:
			fragment = fm.findFragmentByTag(TAG_FRAGMENT_START);
			if (fragment == null) {
				FragmentTransaction ft = fm.beginTransaction();
				Log.d("Activity iniPage", "start replace");

				ft.replace(R.id.fragmentContainer,
						StartFragment.createInstance(bundle),
						TAG_FRAGMENT_START);
				ft.commit();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		switch (mPage) {
		case ApiConfig.PAGE_SET_USER_INFO:
		case ApiConfig.PAGE_START:
			super.onBackPressed();
			break;
		default:
			initializePage(mMode, ApiConfig.PAGE_START);
			break;
		}
	}

	@Override
	public void onLoginClickListener(int mode) {
		initializePage(mode, ApiConfig.PAGE_LOGIN);
	}

	@Override
	public void onCreateClickListener(int mode) {
		// Only the email-creation mode opens the email page; every other mode opens the phone
		// page.
		switch (mode) {
		case ApiConfig.MODE_CREATE_EMAIL_LOGIN:
			initializePage(mode, ApiConfig.PAGE_CREATE_EMAIL);
			break;
		default:
			initializePage(mode, ApiConfig.PAGE_CREATE_PHONE);
			break;
		}
	}

	@Override
	public void onStartFinishListener(ResParam res) {
		if ("ok".equals(res.result)) {
			mLoOverlay.setVisibility(View.GONE);
			mFragmentFrame.setEnabled(true);
			returnResult(res);
		} else {
			showMsg(res.errMsg);
		}
	}

	@Override
	public void onLoginCancelListener() {
		initializePage(mMode, ApiConfig.PAGE_START);
	}

	@Override
	public void onLoginErrorListener() {
		mLoOverlay.setVisibility(View.GONE);
		mFragmentFrame.setEnabled(true);
	}

	@Override
	public void onLoginFinishListener(ResParam res) {
		// On success, returnResult finishes the activity, so the overlay is not hidden first.
		if ("ok".equals(res.result)) {
			returnResult(res);
		} else {
			// A network failure: the overlay shows its message until OK is pressed.
			showMsg(res.errMsg);
		}
	}

	@Override
	public void onCreateCancelListener() {
		initializePage(mMode, ApiConfig.PAGE_START);
	}

	@Override
	public void onCreateFinishListener(ResParam res) {
		if ("ok".equals(res.result)) {
			mLoOverlay.setVisibility(View.GONE);
			mFragmentFrame.setEnabled(true);
			returnResult(res);
		} else {
			// An empty error message means the create page handles the error itself, so only the
			// overlay is hidden.
			if (TextUtils.isEmpty(res.errMsg)) {
				mLoOverlay.setVisibility(View.GONE);
				mFragmentFrame.setEnabled(true);
			} else {
				showMsg(res.errMsg);
			}
		}
	}
	
	@Override
	public void onCreateMailMsgListener() {
			mLoOverlay.setVisibility(View.GONE);
			mFragmentFrame.setEnabled(true);
	}

	@Override
	public void onCreateToLoginListener(ResParam res) {
		mLoOverlay.setVisibility(View.GONE);
		mFragmentFrame.setEnabled(true);
		// Kept in mLoginId so the login id survives save and restore and appears in later argument
		// bundles.
		mLoginId = res.loginId;
		// Login is opened with a reduced bundle holding only the dev flag, app id, user agent and
		// the login id from the response. The Minenia id, token and theme are not passed.
		Bundle bundle = new Bundle();
		bundle.putInt("KEY_DEV_FLAG", mDevFlag);
		bundle.putString("KEY_APP_ID", mAppId);
		bundle.putString("KEY_UA", mUA);
		bundle.putString("KEY_LOGIN_ID", mLoginId);
		initializePage(ApiConfig.MODE_LOGIN, ApiConfig.PAGE_LOGIN, bundle);
	}

	@Override
	public void onSetUICancelListener() {
		// Finishes without setResult, so the caller receives RESULT_CANCELED and no extras.
		finish();
	}

	@Override
	public void onSetUISendMailListener() {
		mLoOverlay.setVisibility(View.GONE);
		mFragmentFrame.setEnabled(true);
	}

	@Override
	public void onSetUIFinishListener(ResParam res) {
		if ("ok".equals(res.result)) {
			returnResult(res);
		} else if (TextUtils.isEmpty(res.errMsg)) {
			// The server's error is already under the password field: the page stays.
			mLoOverlay.setVisibility(View.GONE);
			mFragmentFrame.setEnabled(true);
		} else {
			showMsg(res.errMsg);
		}
	}

	@Override
	public void onShowUIGetInfoListener(ResParam res) {
		// The token is taken from both success and error results, so pages opened later get the
		// newest one.
		mToken = res.token;
		mLoOverlay.setVisibility(View.GONE);
		mFragmentFrame.setEnabled(true);
	}

	@Override
	public void onShowUICloseListener() {
		finish();
	}

	@Override
	public void onShowUISetupListener() {
		// mMode is set before getFragmentArgs, so the set-user-info fragment receives
		// MODE_SET_USER_INFO. onResume and onBackPressed then use this mode.
		mMode = ApiConfig.MODE_SET_USER_INFO;
		initializePage(mMode, ApiConfig.PAGE_SET_USER_INFO, getFragmentArgs());
	}

	/**
	 * A result of "ok" returns the ids, theme, token, login id and authenticated phone number with
	 * RESULT_OK. Any other result returns the error code, message and token with RESULT_CANCELED.
	 */
	private void returnResult(ResParam rp) {
		Log.d("StartActivity", "returnResult");
		// Intentオブジェクトに結果をセットする
		Intent data = new Intent();
		if ("ok".equals(rp.result)) {
			data.putExtra("KEY_MINENIA_ID", rp.mineniaId);
			data.putExtra("KEY_THEME_ID", rp.themeId);
			data.putExtra("KEY_TOKEN", rp.token);
			data.putExtra("KEY_LOGIN_ID", rp.loginId);
			data.putExtra("KEY_AUTH_TEL", rp.authPhoneNo);
			setResult(RESULT_OK, data);
		} else {
			data.putExtra("KEY_ERR_CD", rp.errCd);
			data.putExtra("KEY_ERR_MSG", rp.errMsg);
			data.putExtra("KEY_TOKEN", rp.token);
			setResult(RESULT_CANCELED, data);
		}
		// Activityを終了する
		finish();

	}

	/**
	 * The container is disabled and the overlay shown before the request is queued. It stays up
	 * until a callback or a button hides it again.
	 */
	public <T> void addRequest(Request<T> request) {
		mFragmentFrame.setEnabled(false);
		mLoOverlay.setVisibility(View.VISIBLE);
		mRQ.add(request);
	}

	/**
	 * Switches the overlay into message mode and keeps the container disabled. The OK button's
	 * handler in onCreate restores progress mode.
	 */
	public void showMsg(String msg) {
		mFragmentFrame.setEnabled(false);
		mProgress.setVisibility(View.GONE);
		mBtnOverlayCancel.setVisibility(View.GONE);
		mTxtOverlayMsg.setText(msg);
		mTxtOverlayMsg.setVisibility(View.VISIBLE);
		mBtnOverlayOK.setVisibility(View.VISIBLE);
		mLoOverlay.setVisibility(View.VISIBLE);
	}
}
