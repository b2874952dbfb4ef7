/*
 * Drives StartActivity under Robolectric with intents built like SplashActivity's, carrying mode,
 * page, app id, policy URL and dev flag extras. The helpers idle the main looper after starting
 * and after each click so queued UI work runs before the assertions. result waits for the activity
 * to finish and checks its result code. device grants READ_PHONE_STATE and sets a SIM country and
 * line number, and the create page fills its id field from that number. Accounts come either from
 * the pages themselves or from direct posts to Backend.
 */
package com.minenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.minenia.picturebbs.android.Backend;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The account pages of StartActivity, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * Passed in every intent; the policy test checks that the WebView loads it and that it answers
	 * 200.
	 */
	static final String POLICY_URL = "http://doc.pictureboard.example/0018a/kiyaku.html";

	/** SplashActivity's intent: the start page, mode 1. */
	static Intent splashIntent() {
		return intent(1, 1);
	}

	static Intent intent(int mode, int page) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
		i.putExtra("KEY_MODE", mode);
		i.putExtra("KEY_PAGE", page);
		i.putExtra("KEY_APP_ID", "0018");
		i.putExtra("KEY_POLICY_URL", POLICY_URL);
		i.putExtra("KEY_DEV_FLAG", 0);
		return i;
	}

	static StartActivity start(Intent i) {
		// setup runs the activity through create, start and resume; the idle then runs what those
		// posted to the main looper.
		StartActivity a = Robolectric.buildActivity(StartActivity.class, i).setup().get();
		idle();
		return a;
	}

	static void idle() {
		// Runs every task queued on the main looper; without it, posted view updates would not
		// happen before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for the activity to finish and returns its result. */
	static Intent result(final StartActivity a, int expectedCode) {
		// Waits until the activity calls finish, then reads the result code and intent kept by the
		// shadow.
		Backend.idleUntil(() -> a.isFinishing());
		ShadowActivity sa = shadowOf(a);
		assertEquals(expectedCode, sa.getResultCode());
		return sa.getResultIntent();
	}

	static String uniquePhone() {
		// nextInt(89999999) gives 0 to 89999998, so the suffix runs from 10000000 to 99999998 and
		// the number always has 11 digits; for example 12345 gives "09010012345".
		return "090" + (10000000 + new Random().nextInt(89999999));
	}

	static String uniqueMail() {
		return "u" + System.nanoTime() + "@mail.example";
	}

	/** A device with a Japanese SIM and the given line number. */
	static void device(String line1) {
		// Without this permission granted, the line number set below could not be read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimCountryIso("jp");
		shadowOf(tm).setLine1Number(line1);
	}

	@Test
	public void policyLinkShowsThePolicyPage() throws Exception {
		Backend.await();
		StartActivity a = start(splashIntent());
		click(a, R.id.txtUserPolicyLink);
		assertEquals(View.VISIBLE, a.findViewById(R.id.loPolicy).getVisibility());
		assertEquals(POLICY_URL, shadowOf((WebView) a.findViewById(R.id.webUserPolicy)).getLastLoadedUrl());
		// The policy URL must also be reachable, not only loaded by the WebView.
		assertEquals(200, ((HttpURLConnection) new URL(POLICY_URL).openConnection()).getResponseCode());
	}

	@Test
	public void logInWithMailOrPhoneAndAWrongPassword() throws Exception {
		Backend.await();
		String mail = uniqueMail();
		String phone = uniquePhone();
		// Drops the leading 0 and prefixes 81: "09012345678" becomes "819012345678".
		String digits = "81" + phone.substring(1);
		// The mail account is created with flag "0" and an empty phone; the phone account below
		// uses flag "1", an empty email and the encoded digits.
		Backend.post("app_account_create.php", "app_id", "0018", "email", mail, "password", "pass1234",
				"telephone_number", "", "flag", "0");
		Backend.post("app_account_create.php", "app_id", "0018", "email", "", "password", "pass5678",
				"telephone_number", Encrypt.moriNumberEncode(digits), "flag", "1");
		device(null);

		StartActivity a = start(splashIntent());
		click(a, R.id.btnLogin);
		type(a, R.id.edLoginId, mail);
		type(a, R.id.edLoginPwd, "wrongpass1");
		click(a, R.id.txtCreateBtn);
		Backend.idleUntil(() -> text(a, R.id.txtErrLoginPwd).length() > 0);
		// The page shows ApiErrMsg's text for code -15 under the password field, and the activity
		// stays open.
		assertEquals(ApiErrMsg.getErrMsg(a, -15), text(a, R.id.txtErrLoginPwd));
		assertFalse(a.isFinishing());
		// A network failure, as LoginFragment reports it: the page stays and shows why.
		a.onLoginFinishListener(new ResParam("error", "", 0, "", null, null, -1, "no network"));
		assertEquals("no network", text(a, R.id.txtOverlayMsg));
		assertFalse(a.isFinishing());
		// The overlay is dismissed before the retry.
		click(a, R.id.btnOverlayOK);

		type(a, R.id.edLoginPwd, "pass1234");
		click(a, R.id.txtCreateBtn);
		Intent r = result(a, Activity.RESULT_OK);
		// A mail login reports the email as typed.
		assertEquals(mail, r.getStringExtra("KEY_LOGIN_ID"));

		StartActivity b = start(splashIntent());
		click(b, R.id.btnLogin);
		type(b, R.id.edLoginId, phone);
		type(b, R.id.edLoginPwd, "pass5678");
		click(b, R.id.txtCreateBtn);
		r = result(b, Activity.RESULT_OK);
		// A phone login reports the digits form, not the number as typed.
		assertEquals(digits, r.getStringExtra("KEY_LOGIN_ID"));
		assertFalse(TextUtils.isEmpty(r.getStringExtra("KEY_MINENIA_ID")));
	}

	@Test
	public void createAnAccountByMailThenLogIn() throws Exception {
		Backend.await();
		String mail = uniqueMail();
		// A SIM that gives a blank line number leaves the mail page.
		device("");
		// The create tests start at mode 2 or 6 with page -1 instead of the splash intent.
		StartActivity a = start(intent(2, -1));
		click(a, R.id.btnCreate);
		type(a, R.id.edLoginId, mail);
		type(a, R.id.edLoginPwd1, "pass1234");
		type(a, R.id.edLoginPwd2, "pass1234");
		click(a, R.id.txtCreateBtn);
		// Waits for the created-message dialog; pressing its OK button must leave the new email in
		// the login field.
		Backend.idleUntil(() -> a.findViewById(R.id.loCreatedMsgDialog).getVisibility() == View.VISIBLE);
		click(a, R.id.txtMailMsgOK);
		assertEquals(mail, text(a, R.id.edLoginId));
		type(a, R.id.edLoginPwd, "pass1234");
		click(a, R.id.txtCreateBtn);
		assertEquals(mail, result(a, Activity.RESULT_OK).getStringExtra("KEY_LOGIN_ID"));
	}

	@Test
	public void createAnAccountWithTheDevicePhone() throws Exception {
		Backend.await();
		String phone = uniquePhone();
		device(phone);
		StartActivity a = start(intent(6, -1));
		click(a, R.id.btnCreate);
		// The create page fills the id field with the device's line number.
		assertEquals(phone, text(a, R.id.edLoginId));
		type(a, R.id.edLoginPwd1, "pass1234");
		type(a, R.id.edLoginPwd2, "pass1234");
		click(a, R.id.txtCreateBtn);
		Intent r = result(a, Activity.RESULT_OK);
		String id = r.getStringExtra("KEY_MINENIA_ID");
		assertFalse(TextUtils.isEmpty(r.getStringExtra("KEY_TOKEN")));

		// A direct server login with the digits form must return the same account id.
		JSONObject login = Backend.post("app_account_login.php", "app_id", "0018",
				"telephone_number", "81" + phone.substring(1), "password", "pass1234");
		assertEquals(id, login.getString("minenia_id"));
		// A sign, or fewer than seven digits, is no number to encode.
		assertEquals("", Encrypt.moriNumberEncode("+819012345678"));
		// Six digits is below the seven needed, so it also encodes to an empty string.
		assertEquals("", Encrypt.moriNumberEncode("123456"));
	}

	static Intent accountIntent(JSONObject account, int mode, int page) throws Exception {
		// Adds the account's id, theme and token to the plain intent, for pages that need a
		// logged-in account.
		Intent i = intent(mode, page);
		i.putExtra("KEY_MINENIA_ID", account.getString("minenia_id"));
		i.putExtra("KEY_THEME_ID", account.getInt("theme_id"));
		i.putExtra("KEY_TOKEN", account.getString("token"));
		return i;
	}

	@Test
	public void showTheLoginId() throws Exception {
		Backend.await();
		JSONObject account = Backend.newAccount();
		String mail = uniqueMail();
		// The email is set by a direct post, so the page has a login id to show.
		Backend.post("app_account_set.php", "minenia_id", account.getString("minenia_id"),
				"theme_id", account.getString("theme_id"), "token", account.getString("token"),
				"new_email", mail, "new_password", "pass1234", "now_password", "", "auth_flag", "0");
		final StartActivity a = start(accountIntent(account, 8, 16));
		// The test passes once the account id text contains the email; the wait does not end
		// before that.
		Backend.idleUntil(() -> text(a, R.id.txtAccountId).contains(mail));
	}
}
