/*
 * ApiSetUserInfo writes a UserData for an account and ApiGetUserInfo reads it back. The first test
 * checks that every field it set comes back and that the stored update time equals the one set
 * returned. The second shows that an email already taken by another account is refused with
 * ERR_API_EMAIL_OTHER.
 */
package com.minenia.lib;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.minenia.picturebbs.android.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Account data: ApiSetUserInfo sets it, ApiGetUserInfo reads it back. */
@RunWith(RobolectricTestRunner.class)
public class ApiUserInfoTest {

	final Application app = RuntimeEnvironment.getApplication();
	final RequestQueue queue = Volley.newRequestQueue(app);

	/**
	 * Returns a Long update time on success or an Integer error code on failure, so callers either
	 * cast the result or compare it with a code.
	 */
	Object set(JSONObject who, UserData data) throws Exception {
		final Object[] got = new Object[1];
		new ApiSetUserInfo(app, 0) {
			@Override
			protected void ResultOK(String token, long updatetime) {
				got[0] = updatetime;
			}

			@Override
			protected void ResultError(String token, int errCd, String errMsg) {
				got[0] = errCd;
			}
		}.setParam(who.getInt("theme_id"), data).exec(queue, who.getString("token"), "set");
		Backend.idleUntil(() -> got[0] != null);
		return got[0];
	}

	static UserData data(JSONObject who, String email) throws Exception {
		// A minimal UserData holding only the id, the email and a new password; the first test
		// fills in the rest.
		UserData d = new UserData(RuntimeEnvironment.getApplication());
		d.mineniaId = who.getString("minenia_id");
		d.email = email;
		d.newPassword = "pass1234";
		return d;
	}

	@Test
	public void setTheAccountDataAndReadItBack() throws Exception {
		Backend.await();
		JSONObject a = Backend.newAccount();
		// nanoTime makes the email unique for each run, so it cannot clash with an account made
		// earlier.
		String mail = "u" + System.nanoTime() + "@mail.example";
		UserData d = data(a, mail);
		d.familyName = "Yamada";
		d.givenName = "Hanako";
		d.familyKana = "ヤマダ";
		d.givenKana = "ハナコ";
		d.familyDomName = "山田";
		d.givenDomName = "花子";
		d.sex = ApiSetUserInfo.SEX_FEMALE;
		d.birthday = 631152000000L; // 1990-01-01 UTC
		d.birthFlag = 1;
		d.thumbXL = "https://apps.service.example/files/xl.jpg";
		// The Long cast holds only on success; an error code here would fail with a cast error.
		long change = (Long) set(a, d);

		final UserData[] got = new UserData[1];
		new ApiGetUserInfo(app, 0) {
			@Override
			protected void ResultOK(String token, UserData userData) {
				got[0] = userData;
			}
		}.setParam(a.getString("minenia_id"), a.getInt("theme_id")).exec(queue, a.getString("token"), "get");
		Backend.idleUntil(() -> got[0] != null);
		UserData u = got[0];
		assertEquals(mail, u.email);
		assertEquals("Yamada", u.familyName);
		assertEquals("Hanako", u.givenName);
		assertEquals("ヤマダ", u.familyKana);
		assertEquals("ハナコ", u.givenKana);
		assertEquals("山田", u.familyDomName);
		assertEquals("花子", u.givenDomName);
		// Sent as the constant SEX_FEMALE, it reads back as the string "female".
		assertEquals("female", u.sex);
		assertEquals(631152000000L, u.birthday);
		assertEquals(1, u.birthFlag);
		// The update time read back must equal the one that ApiSetUserInfo returned.
		assertEquals(change, u.update);
		assertEquals(d.thumbXL, u.thumbXL);
	}

	@Test
	public void anEmailOfAnotherAccountIsRefused() throws Exception {
		Backend.await();
		String mail = "u" + System.nanoTime() + "@mail.example";
		JSONObject first = Backend.newAccount(), second = Backend.newAccount();
		set(first, data(first, mail));
		// The first account's set, whose result is unchecked, takes the email; the second asking
		// for the same one gets the error code back as an Integer.
		assertEquals(ApiErrMsg.ERR_API_EMAIL_OTHER, set(second, data(second, mail)));
	}
}
