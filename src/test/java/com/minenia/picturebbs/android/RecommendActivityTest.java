/*
 * Checks the drawer's recommend entry end to end: the test opens the drawer from the main screen,
 * taps its recommend row, builds the page from the resulting intent, and then taps each share
 * button in turn. The `tap` helper clicks a view and returns whatever activity start the click
 * caused, so every button check reads the intent the page hands to the system. Each check compares
 * the shared text with the same mail-body string, which is built from the two store links.
 */
package com.minenia.picturebbs.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import com.minenia.lib.RecommendActivity;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recommending the app from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {

	/**
	 * Returns the next recorded activity start, or null when the click started none, so a wrong
	 * button id fails later as a null intent.
	 */
	static Intent tap(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void theDrawerRecommendsByLineSmsMailOrAnotherApp() throws Exception {
		Backend.await();
		CruiseApp app = (CruiseApp) RuntimeEnvironment.getApplication();
		MainActivityTest.saveLogin(app, Backend.newAccountWithBooks());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tapping home opens the drawer before its rows are clicked.
		shadowOf(main).clickMenuItem(android.R.id.home);
		ListView drawer = (ListView) main.findViewById(R.id.lvDrawerMenu);
		// Position 5 is the recommend row, and the same index is passed as the view, position and
		// id.
		drawer.performItemClick(drawer.getChildAt(5), 5, 5);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(RecommendActivity.class.getName(), open.getComponent().getClassName());

		// LINE's button shows only when LINE is installed.
		RecommendActivity r = Robolectric.buildActivity(RecommendActivity.class, open).setup().get();
		// The page was built before the LINE package was installed, so its LINE button must be
		// hidden here.
		assertEquals(View.GONE, r.findViewById(com.minenia.lib.R.id.btnRcmdLine).getVisibility());
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(app.getPackageManager()).installPackage(line);
		// A fresh page is built after the install so its LINE button check runs with the package
		// now present.
		r = Robolectric.buildActivity(RecommendActivity.class, open).setup().get();

		String body = app.getString(R.string.minenia_lib_send_mail_body, CruiseConfig.GOOGLE_PLAY_URL,
				CruiseConfig.APP_STORE_URL);
		Intent toLine = tap(r, com.minenia.lib.R.id.btnRcmdLine);
		assertEquals("line://msg/text/?" + URLEncoder.encode(body, "UTF-8"), toLine.getDataString());

		// The SMS and mail buttons start a wrapper intent, so the real intent is read from its
		// `EXTRA_INTENT`.
		Intent sms = tap(r, com.minenia.lib.R.id.btnRcmdSms).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals(body, sms.getStringExtra("sms_body"));

		Intent mail = tap(r, com.minenia.lib.R.id.btnRcmdEmail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals(app.getString(R.string.minenia_lib_send_mail_subject, app.getString(R.string.app_name)),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(body, mail.getStringExtra(Intent.EXTRA_TEXT));

		// The catch-all button starts a plain `ACTION_SEND`, with no wrapper, so its text is read
		// directly.
		Intent other = tap(r, com.minenia.lib.R.id.btnRcmdEtc);
		assertEquals(Intent.ACTION_SEND, other.getAction());
		assertEquals(body, other.getStringExtra(Intent.EXTRA_TEXT));
	}
}
