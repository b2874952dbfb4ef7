/*
 * Tests ApiSetProfile and ApiGetProfile against Backend. A new account sets a nickname, a comment
 * and a photo; the returned XL thumbnail URL must serve exactly the uploaded JPEG, and a later get
 * must return the same values. setProfile waits until slot 0 holds "ok" or an error code, with the
 * URL or the error text in slot 1.
 */
package com.minenia.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.minenia.picturebbs.android.Backend;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The profile: set it with a photo, read it back. */
@RunWith(RobolectricTestRunner.class)
public class ApiProfileTest {

	final Application app = RuntimeEnvironment.getApplication();
	final RequestQueue queue = Volley.newRequestQueue(app);

	Object[] setProfile(JSONObject who, File photo, String token) throws Exception {
		final Object[] got = new Object[2];
		new ApiSetProfile(app, 0) {
			@Override
			protected void ResultOK(String token, String pfXLThumbnail) {
				// Slot 1 is filled before the marker in slot 0, so it is set once the wait ends.
				got[1] = pfXLThumbnail;
				got[0] = "ok";
			}

			@Override
			protected void ResultError(String token, int errCd, String errMsg) {
				got[1] = errMsg;
				got[0] = errCd;
			}
		}.setParam(who.getInt("theme_id"), who.getString("minenia_id"), "みどり", "山が好き", photo).exec(queue, token,
				"profile");
		// Only slot 0 is watched, so both the success and the error path end the wait.
		Backend.idleUntil(() -> got[0] != null);
		return got;
	}

	@Test
	public void setTheProfileWithAPhotoAndReadItBack() throws Exception {
		Backend.await();
		JSONObject a = Backend.newAccount();
		File photo = new File(app.getCacheDir(), "me.jpg");
		// Backend.jpeg() supplies the bytes written here and is called again for the comparison
		// below.
		Files.write(photo.toPath(), Backend.jpeg());
		Object[] set = setProfile(a, photo, a.getString("token"));
		assertEquals("ok", set[0]);
		try (InputStream in = new URL((String) set[1]).openStream()) {
			assertArrayEquals(Backend.jpeg(), in.readAllBytes());
		}

		final ProfileData[] got = new ProfileData[1];
		new ApiGetProfile(app, 0) {
			@Override
			protected void ResultOK(String token, ProfileData profileData) {
				got[0] = profileData;
			}
		}.setParam(a.getString("minenia_id"), a.getInt("theme_id")).exec(queue, a.getString("token"), "get");
		Backend.idleUntil(() -> got[0] != null);
		assertEquals(a.getString("minenia_id"), got[0].mineniaId);
		assertEquals("みどり", got[0].nickName);
		assertEquals("山が好き", got[0].comment);
		// get must report the same XL URL that set returned.
		assertEquals(set[1], got[0].thumbXL);
		// Only the scheme of the small thumbnail is checked.
		assertTrue(got[0].thumbS.startsWith("https://"));
	}

	@Test
	public void anUnknownTokenIsAnError() throws Exception {
		Backend.await();
		JSONObject a = Backend.newAccount();
		// No photo is sent; only the token error is checked.
		Object[] set = setProfile(a, null, "not-a-token");
		assertEquals(ApiErrMsg.ERR_API_TOKEN, set[0]);
		// The message need only contain ApiErrMsg's text for the code, not equal it.
		assertTrue(((String) set[1]).contains(ApiErrMsg.getErrMsg(app, ApiErrMsg.ERR_API_TOKEN)));
	}
}
