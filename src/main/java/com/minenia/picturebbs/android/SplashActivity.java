/*
 * Shows a splash layout, then after one second starts a start screen for a result. It passes the
 * page, app id, development flag and a policy page URL chosen by locale. The page number comes
 * from saved state, or else from the launching intent, and defaults to 1. When that screen
 * returns, a successful result is copied into the application's login fields and saved, and this
 * activity finishes with a matching result code.
 */
package com.minenia.picturebbs.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.minenia.lib.StartActivity;
import com.evrofen.lib.base.Log;

import java.util.Locale;

public class SplashActivity extends Activity {
	
	private CruiseApp app;
	
	/**
	 * True from the launch of the start screen until its result arrives; showStartActivity does
	 * nothing while it is set.
	 */
	private boolean mStartShowFlag;
	private final static String CRUISE_START_FLAG = "START_FLAG";

	private int mPage;
	
	
	private final static int CRUISE_TO_START_REQCD = 101;
	
	private FrameLayout mLo;
	
	private final Handler mHandler = new Handler();
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		setContentView( R.layout.activity_splash);
		
		mLo = (FrameLayout)findViewById( R.id.loSplash);

		app = (CruiseApp)getApplication();

		// Start Activityの実装
		mStartShowFlag = false;
		
		// Saved state wins over the intent, so a recreated activity keeps its page even if the
		// intent carries another.
		if( savedInstanceState != null){
			mStartShowFlag = savedInstanceState.getBoolean( CRUISE_START_FLAG, false);
			mPage = savedInstanceState.getInt( "KEY_PAGE", 1);
		}else{
			// get intent
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			if( bundle != null){
				mPage = bundle.getInt( "KEY_PAGE", 1);
			}else{
				mPage = 1;
			}
		}

		// This is posted on every create, including after a restore. mStartShowFlag stops a
		// duplicate launch, and onDestroy drops the launch of an activity that is gone.
		mHandler.postDelayed( new Runnable() {
			
			@Override
			public void run() {

				showStartActivity();
				// Runs on the main thread after the launch and hides the splash layout behind the
				// start screen.
				mLo.setVisibility( View.INVISIBLE);
			}
		}, 1000);

		
	}
	
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean( CRUISE_START_FLAG, mStartShowFlag);
		outState.putInt( "KEY_PAGE", mPage);
	}



	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		if( savedInstanceState != null){
			mStartShowFlag = savedInstanceState.getBoolean( CRUISE_START_FLAG, false);
			
			// Uses the same keys and defaults as onCreate, so both restore paths agree.
			mPage = savedInstanceState.getInt( "KEY_PAGE", 1);
		}		super.onRestoreInstanceState(savedInstanceState);
	}



	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if( bundle != null){
			// A new intent only updates mPage; if the start screen was already launched, the new
			// page is not sent to it.
			mPage = bundle.getInt( "KEY_PAGE", 1);
		}else{
			mPage = 1;
		}
		
	}



	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages( null);
		super.onDestroy();
	}

	private void showStartActivity(){
		// 起動フラグチェック
		if( !mStartShowFlag){
			StringBuilder sb = new StringBuilder();
			String lgDir = "";
			Locale lo = Locale.getDefault();
			Log.d( "LOCALE", lo);
			// Locale.equals needs both language and country to match, so ja_JP picks the Japanese
			// directory but plain "ja" does not. An unmatched locale adds no directory segment.
			if( lo.equals( Locale.JAPAN)){
				lgDir = CruiseConfig.JA_DIR + "/";
			}else if( lo.equals( Locale.TAIWAN)){
				lgDir = CruiseConfig.ZH_TW_DIR + "/";
			}else if( lo.equals( Locale.TRADITIONAL_CHINESE)){
				lgDir = CruiseConfig.ZH_TW_DIR + "/";
			}else if( lo.equals( Locale.CHINA)){
				lgDir = CruiseConfig.ZH_CN_DIR + "/";
			}else if( lo.equals( Locale.CHINESE)){
				lgDir = CruiseConfig.ZH_CN_DIR + "/";
			}else if( lo.equals( Locale.SIMPLIFIED_CHINESE)){
				lgDir = CruiseConfig.ZH_CN_DIR + "/";
			}
			// For example, a zh_TW device gets the host, the web directory, the traditional
			// Chinese directory with a slash, then the policy page name.
			sb.append("http://").append(CruiseConfig.MY_HOST).append( CruiseConfig.CRUISE_WEB_DIR).append( lgDir).append( CruiseConfig.POLICY_PAGE_HTML);
			
			Intent i = new Intent( this, StartActivity.class);
			i.putExtra( "KEY_MODE", 1);
			i.putExtra( "KEY_PAGE", mPage);
			i.putExtra( "KEY_APP_ID", CruiseConfig.APP_ID);
			i.putExtra( "KEY_POLICY_URL", sb.toString());
			i.putExtra( "KEY_DEV_FLAG", CruiseConfig.DEV_FLAG);
			
				
			startActivityForResult(i, CRUISE_TO_START_REQCD);
			// A run posted by a later onCreate sees this flag, restored from saved state, and
			// skips the launch.
			mStartShowFlag = true;
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult( requestCode, resultCode, data);
		
		switch( requestCode){
		case CRUISE_TO_START_REQCD:		// StartActivityからのactivity result
			Bundle bs;
			if( data != null){
				bs = data.getExtras();
				if( resultCode == RESULT_OK){
					//ユーザ登録結果が帰ってくる
					app.mineniaId = bs.getString( "KEY_MINENIA_ID");
					app.themeId = bs.getInt( "KEY_THEME_ID");
					app.token = bs.getString( "KEY_TOKEN");
					app.loginId = bs.getString( "KEY_LOGIN_ID");
					app.loginIniFlag = true;
					app.saveLogin();
					
					setResult( RESULT_OK);
				}else{
					// なんらかのエラー
					setResult( RESULT_CANCELED);
				}
			}else{
				setResult( RESULT_CANCELED);
			}
			
			// Cleared when the result arrives; finish() below runs for every request code, not
			// just this one.
			mStartShowFlag = false;
			
			break;
			
		}
		
		finish();
	}

}
