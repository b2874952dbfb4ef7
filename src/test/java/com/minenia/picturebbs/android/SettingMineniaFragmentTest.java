/*
 * Drives the settings page's "set user info" entry through the shared login page and checks what
 * each result does to the entry and to the app's saved login. `openSettings` logs in and opens the
 * settings fragment from the drawer, and keeps the preference that the tests tap. `setUserInfo`
 * finds that preference in the list, opens the page it starts for a result, fills in the fields,
 * waits for the outcome and feeds the result back to the main activity. The tests must call it
 * only after `openSettings` has set `main` and `pref`.
 */
package com.minenia.picturebbs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minenia.lib.StartActivity;

import java.time.Duration;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Settings from the drawer: registering a login id and password for the account. */
@RunWith(RobolectricTestRunner.class)
public class SettingMineniaFragmentTest extends AppTest {

	/**
	 * Main activity hosting the settings fragment; it receives the results of the set-user-info
	 * page.
	 */
	MainActivity main;
	/**
	 * The set-user-info preference; its summary and enabled state show what the last result did.
	 */
	Preference pref;

	@Before
	public void openSettings() throws Exception {
		// A saved login is needed first, because the drawer and settings work on the account in
		// `user`.
		MainActivityTest.saveLogin(app, user);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.lvDrawerMenu);
		// Drawer position 4 is the settings row; the row view comes from the adapter because it
		// may not be laid out yet.
		drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
		// Idling the main looper lets the fragment switch finish before the fragment is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		pref = ((SettingMineniaFragment) main.getFragmentManager().findFragmentById(R.id.content_frame))
				.findPreference("setting_set_user_info");
	}

	/**
	 * Taps the setting, fills in the set-user-info page (rebuilt from its saved state first, as
	 * after the process was stopped) and hands its result back; a refused id leaves the page open.
	 */
	StartActivity setUserInfo(String id, String password) {
		// `android.R.id.list` is the preference list of the settings fragment now in the content
		// frame.
		ListView list = (ListView) main.findViewById(android.R.id.list);
		ListAdapter ad = list.getAdapter();
		int pos = 0;
		while (ad.getItem(pos) != pref) pos++;
		list.performItemClick(ad.getView(pos, null, list), pos, pos);
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		Bundle saved = new Bundle();
		// A first instance only supplies saved state, and the second is rebuilt from it, so the
		// fields and flow must survive a restore.
		Robolectric.buildActivity(StartActivity.class, req.intent).setup().saveInstanceState(saved);
		StartActivity start = Robolectric.buildActivity(StartActivity.class, req.intent).setup(saved).get();
		// With a null id the login-id field keeps the value the page filled in itself, such as the
		// device phone number.
		if (id != null) type(start, com.minenia.lib.R.id.edLoginId, id);
		type(start, com.minenia.lib.R.id.edLoginPwd1, password);
		type(start, com.minenia.lib.R.id.edLoginPwd2, password);
		start.findViewById(com.minenia.lib.R.id.txtSetUiBtn).performClick();
		// Waits for one of three outcomes: the page closes, the error text fills, or the done
		// message appears.
		Backend.idleUntil(() -> start.isFinishing() || error(start).length() > 0
				|| start.findViewById(com.minenia.lib.R.id.minenia_lib_start_setui_msg).getVisibility() == View.VISIBLE);
		// On a refusal no result is delivered, so the settings entry must stay as it was.
		if (error(start).length() > 0) return start;
		// When the page shows its done message instead of closing, its second button is what
		// closes it and sets the result.
		if (!start.isFinishing()) start.findViewById(com.minenia.lib.R.id.txtSetUiBtn2).performClick();
		// Delivers the page's result code and intent to `main` under the original request, as the
		// system would on return.
		shadowOf(main).receiveResult(req.intent, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
		return start;
	}

	static String error(Activity a) {
		// Returns the refusal text, or an empty string while there is none, so a length check
		// tells success from refusal.
		return ((TextView) a.findViewById(com.minenia.lib.R.id.txtErrLoginPwd)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String uniqueMail() {
		// `nanoTime` keeps each run's address distinct, so a new account never clashes with one
		// made before on the same backend.
		return "s" + System.nanoTime() + "@mail.example";
	}

	@Test
	public void registerAnEmailAndPasswordThenLogInWithThem() throws Exception {
		String mail = uniqueMail();
		assertEquals(Activity.RESULT_OK, shadowOf(setUserInfo(mail, "pass1234")).getResultCode());
		// The summary becomes the done text followed by the new id, and the entry is disabled so
		// it cannot be set twice.
		assertEquals(main.getString(R.string.pref_setui_done) + mail, pref.getSummary().toString());
		assertFalse(pref.isEnabled());

		// The login id is kept for the next start of the app.
		app.load();
		assertEquals(mail, app.loginId);

		// That login id and password log in (the login page, as the splash opens it).
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// One second of looper time lets the splash open the login page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent i = shadowOf(splash).getNextStartedActivityForResult().intent;
		StartActivity login = Robolectric.buildActivity(StartActivity.class, i).setup().get();
		// The first button switches the page to its login form; only then are the id and password
		// fields filled.
		login.findViewById(com.minenia.lib.R.id.btnLogin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		type(login, com.minenia.lib.R.id.edLoginId, mail);
		type(login, com.minenia.lib.R.id.edLoginPwd, "pass1234");
		login.findViewById(com.minenia.lib.R.id.txtCreateBtn).performClick();
		Backend.idleUntil(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Logging in with the new id returns the same account's minenia id, so the setting changed
		// that account rather than creating another.
		assertEquals(user.getString("minenia_id"), shadowOf(login).getResultIntent().getStringExtra("KEY_MINENIA_ID"));
	}

	@Test
	public void aRefusedIdLeavesTheSettingOpenAndAPhoneIsShownInLocalForm() throws Exception {
		String taken = uniqueMail();
		// Creating an account with this email directly on the backend makes the same email a taken
		// id for the page.
		Backend.post("app_account_create.php", "app_id", CruiseConfig.APP_ID, "email", taken, "password", "pass1234",
				"telephone_number", "", "flag", "0");
		// The suffix is 10000000 plus a value from 0 to 89999998, so it always has 8 digits,
		// giving an 11-digit number such as 09012345678.
		String phone = "090" + (10000000 + new Random().nextInt(89999999));
		// The phone-state permission, SIM country and line number let the page read the device
		// number to fill the id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimCountryIso("jp");
		shadowOf(tm).setLine1Number(phone);

		StartActivity refused = setUserInfo(taken, "pass1234");
		// Error code -106 is the server's answer to a taken id here, and the page shows its
		// message while staying open.
		assertEquals(com.minenia.lib.ApiErrMsg.getErrMsg(refused, -106), error(refused));
		assertFalse(refused.isFinishing());
		assertEquals(main.getString(R.string.pref_setui_summary), pref.getSummary().toString());
		assertTrue(pref.isEnabled());
		// A refusal leaves the stored token unchanged.
		assertEquals(user.getString("token"), app.token);

		// The page starts with the device number: it is sent in E.164 and shown as dialled.
		assertEquals(Activity.RESULT_OK, shadowOf(setUserInfo(null, "pass5678")).getResultCode());
		assertEquals(main.getString(R.string.pref_setui_done) + phone, pref.getSummary().toString());
		// The number is shown as dialled but stored in E.164 form: 09012345678 drops its leading 0
		// and gains 81, giving 819012345678.
		assertEquals("81" + phone.substring(1), app.loginId);

		// A page from the drawer leaves no settings entry for Back to bring up again.
		ListView drawer = (ListView) main.findViewById(R.id.lvDrawerMenu);
		// Drawer position 0 opens another page; the back stack count shows that the settings page
		// left no entry behind.
		drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
	}
}
