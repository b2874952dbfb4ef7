/*
 * Preference screen that starts the external user-registration flow and shows whether it is
 * already done. onAttach stores the application object before onCreate and onActivityCreated use
 * it. A click launches StartActivity with the app's ids and token and waits for its result.
 * onActivityResult stores the returned login and token, then refreshes the summary. Once a login
 * id exists, the entry shows it, as a local phone number where the SIM country permits, and is
 * disabled.
 */
package com.minenia.picturebbs.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.minenia.lib.StartActivity;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.Log;

import java.util.Locale;

public class SettingMineniaFragment extends PreferenceFragment {

	private static final int REQ_SET_UI = 7100;
	
	private CruiseApp app;
	
	private PreferenceScreen mPfsSetUI;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	addPreferencesFromResource(R.xml.pref_minenia);
		
    	mPfsSetUI = (PreferenceScreen)findPreference( 
    			"setting_set_user_info");
    	mPfsSetUI.setOnPreferenceClickListener(
    			new Preference.OnPreferenceClickListener(){
					@Override
					public boolean onPreferenceClick(Preference pref) {
						return setui_onPreferenceClick( pref );
					}
				}
    	);
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		app = (CruiseApp)activity.getApplication();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setSetUISummary();
	}
	
	private boolean setui_onPreferenceClick( Preference pref ){
		Intent intent = new Intent(
				app.getApplicationContext(), StartActivity.class);
		intent.putExtra("KEY_APP_ID", CruiseConfig.APP_ID);
		// The receiving activity reads these keys; the current session values are passed so it can
		// continue the same login.
		intent.putExtra("KEY_MINENIA_ID", app.mineniaId);
		intent.putExtra("KEY_THEME_ID", app.themeId);
		intent.putExtra("KEY_TOKEN", app.token);
		intent.putExtra("KEY_DEV_FLAG", CruiseConfig.DEV_FLAG);
		intent.putExtra("KEY_MODE", 8);
		intent.putExtra("KEY_PAGE", 8);
		startActivityForResult( intent, REQ_SET_UI );
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("SettingActivity", "onActivityResult");
		if( requestCode == REQ_SET_UI ){
			Bundle b = (data != null) ? data.getExtras() : null;
			if( b != null ){
				// The token is stored whenever extras come back, but the login id only on
				// RESULT_OK.
				if(resultCode == Activity.RESULT_OK) app.loginId = b.getString("KEY_LOGIN_ID");
				app.token = b.getString("KEY_TOKEN");
				app.saveLogin();
			}
			// Refreshed even without extras, so a cancelled flow leaves the summary as it was.
			setSetUISummary();
		}
	}
	
	private void setSetUISummary(){
		String id, simCountryCd;
		
		if( !TextUtils.isEmpty(app.loginId) ){
			id = app.loginId;
			
			try{
				// Any failure here, such as a missing telephony service or SIM country, falls back
				// to showing the raw login id.
				TelephonyManager tm = (TelephonyManager) this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				simCountryCd = tm.getSimCountryIso().toUpperCase(Locale.US);
			}
			catch(Exception e){
				simCountryCd = null;
				e.printStackTrace();
			}

			if(simCountryCd != null){
				String pn = FormatUtils326.e164toPhoneNo(app.loginId, simCountryCd);
				if( !TextUtils.isEmpty(pn) ) id = pn;
			}
			
			mPfsSetUI.setSummary( getString( R.string.pref_setui_done ) + id );
			// Disabled after registration so the flow cannot be opened a second time.
			mPfsSetUI.setEnabled(false);
		}
	}

}
