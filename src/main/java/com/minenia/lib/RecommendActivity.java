/*
 * Lets the user recommend the app through one of four sharing paths. It reads the app name and two
 * store URLs from the launching intent, or from the saved state on recreation, and builds one mail
 * subject and body from them. Each button passes that body to its own intent: a messaging app URI,
 * SMS, a mail chooser, or a plain text share. The first button is hidden when that messaging app's
 * package is not installed.
 */
package com.minenia.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.net.URLEncoder;

/**********************************************/
/***            Recommend the app            ***/
/**********************************************/
public class RecommendActivity extends Activity {
    // Application Info Key
    public static final String KEY_APP_NAME = "APPNAME";
    public static final String KEY_GOOGLE_PLAY_URL = "GPURL";
    public static final String KEY_APPSTORE_URL = "APURL";
    /**
     * Text put in the body in place of a missing store URL.
     */
    private static final String NO_URL = "Comming Soon!";

    // Mail Information
    private String gpurl = NO_URL;
    private String apurl = NO_URL;
    private String appName;
    private String mBody;
    private String mSubject;
    // Button
    private Button mBtnLine;            // line
    private Button mBtnSms;             // SMS
    private Button mBtnEmail;           // Email
    private Button mBtnEtc;             // etc.

    /* Activity lifecycle */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        // The action bar exists only from Honeycomb on; enabling home here lets
        // onOptionsItemSelected close the screen on android.R.id.home.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setHomeButtonEnabled(true);
        }
        // On first creation the values come from the Intent extras; after recreation they come
        // from the bundle that onSaveInstanceState fills under the same keys.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                appName = intent.getStringExtra(KEY_APP_NAME);
                gpurl    = intent.getStringExtra(KEY_GOOGLE_PLAY_URL);
                apurl    = intent.getStringExtra(KEY_APPSTORE_URL);
            }
        } else {
            appName  = savedInstanceState.getString(KEY_APP_NAME);
            gpurl    = savedInstanceState.getString(KEY_GOOGLE_PLAY_URL);
            apurl    = savedInstanceState.getString(KEY_APPSTORE_URL);
        }
        // getStringExtra gives null for a missing extra, which the formatted body would otherwise
        // show as "null".
        if (TextUtils.isEmpty(gpurl)) gpurl = NO_URL;
        if (TextUtils.isEmpty(apurl)) apurl = NO_URL;
        // The body is built once here, so every button sends the same text.
        mBody = this.getString(R.string.minenia_lib_send_mail_body, gpurl, apurl);
        mSubject = this.getString(R.string.minenia_lib_send_mail_subject, appName);
        /* button */
        mBtnLine = (Button)findViewById(R.id.btnRcmdLine);
        mBtnLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRecommendByLine(mBody);
            }
        });
        mBtnSms  = (Button)findViewById(R.id.btnRcmdSms);
        mBtnSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRecommendBySMS(mBody);
            }
        });
        mBtnEmail = (Button)findViewById(R.id.btnRcmdEmail);
        mBtnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRecommendByEmail(mSubject, mBody);
            }
        });
        mBtnEtc   = (Button)findViewById(R.id.btnRcmdEtc);
        mBtnEtc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRecommendByMsg(mBody);
            }
        });
        // check line
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent; that
            // exception, or any other, hides the button.
            PackageManager pm = getPackageManager();
            pm.getApplicationInfo("jp.naver.line.android", PackageManager.GET_META_DATA);
        } catch (Exception e) {
            e.printStackTrace();
            mBtnLine.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_APP_NAME, appName);
        outState.putString(KEY_GOOGLE_PLAY_URL, gpurl);
        outState.putString(KEY_APPSTORE_URL, apurl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // Home or up simply finishes this activity, returning to the previous screen.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**********************************************/
    /***         Intent API for recommend        **/
    /**********************************************/
    private void sendRecommendBySMS(String body) {
        // ACTION_VIEW with the mms-sms type and the sms_body extra opens a messaging app with the
        // text filled in, offered through a chooser.
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.setType("vnd.android-dir/mms-sms");
        in.putExtra("sms_body" , body);
        startActivity(Intent.createChooser(in, getString(R.string.minenia_lib_recommend_send)));
    }

    private void sendRecommendByLine(final String body) {
        try {
            Intent in = new Intent();
            in.setAction(Intent.ACTION_VIEW);
            // The body is URL-encoded as UTF-8 because it travels in the URI query; any failure,
            // including no app to handle the URI, only shows a toast.
            String ue = URLEncoder.encode(body, "UTF-8");
            in.setData(Uri.parse("line://msg/text/?" + ue));
            startActivity(in);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Couldn't Launch Line Application", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Unlike the other paths, no chooser is wrapped around this plain text share.
     */
    private void sendRecommendByMsg(String body) {
        Intent in = new Intent();
        in.setAction(Intent.ACTION_SEND);
        in.setType("text/plain");
        in.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(in);
    }

    /**
     * The MIME type depends on whether a carrier mail app is installed: if it is, text/x-vcard is
     * used; if not, message/rfc822 is used, which limits the chooser to mail apps.
     */
    private void sendRecommendByEmail(String subject, String body) {
        Intent in = new Intent();
        in.setAction(Intent.ACTION_SEND);
        in.putExtra(Intent.EXTRA_SUBJECT, subject);
        // double mime type
        try {
            PackageManager pm = getPackageManager();
            pm.getApplicationInfo("jp.co.nttdocomo.carriermail", PackageManager.GET_META_DATA);
            in.setType("text/x-vcard");
        } catch (PackageManager.NameNotFoundException e) {
            in.setType("message/rfc822");
        }
        in.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(in, getString(R.string.minenia_lib_recommend_send)));
    }
}
