/*
 * Shows a custom share chooser listing the activities that accept an image ACTION_SEND, and
 * forwards the title, text, link and image file to the one picked. Parameters come from the
 * launching intent's extras on first start and from the saved state after recreation, both read by
 * loadParam under the KEY_ constants. When the KEY_FACEBOOK flag is true (the default), a Facebook
 * UiLifecycleHelper is created and driven from each lifecycle callback, and picking the Facebook
 * app opens the SDK share dialog instead of an intent. When the flag is false, that app is left
 * out of the list.
 */
package com.minenia.lib;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareIntentActivity extends ListActivity  {

	public static final String KEY_IMG_URI = "URI";
	public static final String KEY_TITLE = "TITLE";
	public static final String KEY_TEXT = "TEXT";
	public static final String KEY_IMG_URL = "URL";
	public static final String KEY_LINK_URL = "LINK";
	public static final String KEY_FACEBOOK = "FB";

    private String mImgUri;
    private String mTitle;
    private String mText;
    private String mImgUrl;
    private String mLink;
    private boolean mFB;
    private UiLifecycleHelper uiHelper;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enables the action bar home icon, which onOptionsItemSelected handles by finishing the
		// activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setHomeButtonEnabled(true);
		}
		
		Bundle args;
		// Both sources use the same keys because onSaveInstanceState writes every parameter back
		// under them.
		if(savedInstanceState == null){
			args = getIntent().getExtras();
		}else{
			args = savedInstanceState;
		}

		// loadParam fails only on a null bundle; then no adapter is set and the list stays empty.
		if(loadParam(args)){
			
			// Facebook Dialog 使用時のみ必要
            if(mFB){
                // uiHelper exists only when mFB is true, so every lifecycle method checks mFB
                // before using it; this callback only logs the session state.
                uiHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        Log.i("Activity", "SessionState : " + state);
                    }
                });
                uiHelper.onCreate(savedInstanceState);
            }
		
		
            List<ShareAppData> appList = new ArrayList<ShareAppData>();
            PackageManager packageManager = getPackageManager();
            //共有用のIntentを作成
            Intent intent = new Intent(Intent.ACTION_SEND);
            //Intentのtype設定。これが無いとListに表示されない。
            intent.setType("image/jpg");

            //queryIntentActivitiesで取得できるActivityのリスト(ResolveInfoのリスト)を取得。
            List<ResolveInfo> appInfo = packageManager.queryIntentActivities(intent, 0);

            //ListViewの要素の配列作成
            for(ResolveInfo ri : appInfo){
	            String appName = ri.loadLabel(packageManager).toString();
	            Drawable appIcon = ri.loadIcon(packageManager);
	            String pkName = ri.activityInfo.packageName;
	            String className = ri.activityInfo.name;
                // Facebook Dialogを利用しないのに
                // Facebookが選択された場合は除外する
                if(pkName.equals("com.facebook.katana")){
                    // With the dialog disabled, the Facebook app is dropped from the list, since
                    // onListItemClick would otherwise route it to the dialog.
                    if(!mFB) continue;
                }

                ShareAppData data = new ShareAppData(
                		appName,
                		pkName,
                		className,
                		appIcon
                		);
                appList.add(data);
            }
            // Entries keep the order returned by queryIntentActivities.
            ShareAppListAdapter adapter =  new ShareAppListAdapter(this, appList);  
            setListAdapter(adapter);
		}
	}

	private boolean loadParam(Bundle state){
		boolean ret = true;
		if(state == null){
			ret = false;
		}else{
			mImgUri = state.getString(KEY_IMG_URI);
			mTitle = state.getString(KEY_TITLE);
			mText = state.getString(KEY_TEXT);
			mImgUrl = state.getString(KEY_IMG_URL);
			mLink = state.getString(KEY_LINK_URL);
			// Defaults to true when the key is absent, enabling the Facebook dialog.
			mFB = state.getBoolean(KEY_FACEBOOK, true);				// Facebook Dialog 利用フラグ
		}
		
		return ret;
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

	    //クリックされたListViewの要素のvalueを取得
        ShareAppData data = (ShareAppData)l.getItemAtPosition(position);
        // This item is only in the list when mFB is true, so it always goes to the SDK dialog
        // rather than a plain intent.
        if(data.packageName.equals("com.facebook.katana")){
        	shareFacebook();
        }else{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			
			// The image is attached only when a local path was given, as a file Uri.
			if(!TextUtils.isEmpty(mImgUri)){
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImgUri)));
			}
			
			StringBuilder sb = new StringBuilder();
			// Each non-empty part is followed by a newline, e.g. title "A" and link "L" give
			// "A\nL\n"; with all three parts empty no EXTRA_TEXT is added.
			if(!TextUtils.isEmpty(mTitle)) sb.append(mTitle).append("\n");
			if(!TextUtils.isEmpty(mText)) sb.append(mText).append("\n");
			if(!TextUtils.isEmpty(mLink)) sb.append(mLink).append("\n");
			
			String text = sb.toString();
			if(!TextUtils.isEmpty(text)) intent.putExtra(Intent.EXTRA_TEXT, text);
			// NEW_TASK starts the target in its own task, and the read grant lets it open the
			// attached stream.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Only the package is set, so the system picks the matching activity within that
			// package.
			intent.setPackage(data.packageName);
			startActivity(intent);
        }
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean ret = false;
		switch (item.getItemId()) { 
		case android.R.id.home: 
			// ActionBarで左上のアイコンが選択されたときに呼ばれます
			finish();
			ret = true;
			break; 
		default:
			ret = super.onOptionsItemSelected(item); 
			break;
		}
		return ret;
	}
	
	
	private void shareFacebook(){
		// Also guards uiHelper, which is null when mFB is false.
		if(!mFB) return;

		// 共有ダイアログを表示できない
		if (!FacebookDialog.canPresentShareDialog(getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			// Returns without any message when the share dialog cannot be shown.
			return;
		}
		
		// 投稿内容の指定
		try {
			// リンクとタイトルと画像と本文
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
					.setLink(mLink)
					.setName(mTitle)
					.setPicture(mImgUrl)
					.setDescription(mText)
					.build();
			// Tracking the pending call lets onActivityResult pass the dialog's result to the
			// Callback.
			uiHelper.trackPendingDialogCall(shareDialog.present());
	    } catch (FacebookException e) {
	    	Toast.makeText(this, "Facebook でエラーが発生しました。", Toast.LENGTH_SHORT).show();
	    }
	}

	
	@Override
	protected void onResume() {
		super.onResume();
        if(mFB){
            uiHelper.onResume();
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // mFB is saved as well, so after recreation loadParam restores it before onCreate decides
        // whether to create uiHelper.
        if(mFB){
            uiHelper.onSaveInstanceState(outState);
        }
	
		outState.putString(KEY_IMG_URL, mImgUrl);
		outState.putString(KEY_IMG_URI, mImgUri);
		outState.putString(KEY_TITLE, mTitle);
		outState.putString(KEY_TEXT, mText);
		outState.putString(KEY_LINK_URL, mLink);
		outState.putBoolean(KEY_FACEBOOK, mFB);
	}

	@Override
	public void onPause() {
		super.onPause();
        if(mFB){
            uiHelper.onPause();
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        if(mFB){
            uiHelper.onDestroy();
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if(mFB){
            // The helper matches the result to the tracked dialog call; both outcomes are only
            // logged.
            uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
                @Override
                public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                    Log.e("Activity", String.format("Error: %s", error.toString()));
                }
                
                @Override
                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                    Log.i("Activity", "Success!");
                }
            });
        }
	}

}
