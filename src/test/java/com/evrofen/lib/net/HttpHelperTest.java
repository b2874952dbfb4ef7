package com.evrofen.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.minenia.picturebbs.android.Backend;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HttpHelper's GET, form POST and multipart POST against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

	static final String BASE = "https://apps.service.example/web/php/";

	final Application app = RuntimeEnvironment.getApplication();

	/** Runs the request; returns {success, status, body}. */
	static Object[] run(HttpHelper helper) {
		final Object[] r = new Object[3];
		helper.callback(new HttpHelperCallbackHandler() {
			@Override
			public void onDone(int statusCode, String response) {
				r[1] = statusCode;
				r[2] = response;
				r[0] = true;
			}

			@Override
			public void onFail(int statusCode, String response) {
				r[1] = statusCode;
				r[2] = response;
				r[0] = false;
			}
		}).execute();
		Backend.idleUntil(() -> r[0] != null);
		return r;
	}

	@Test
	public void getFormPostAndMultipartPost() throws Exception {
		Backend.await();
		Object[] r = run(new HttpHelper(app).setGet(BASE + "app_account_create_auto.php").addParam("app_id", "0018"));
		assertEquals(true, r[0]);
		assertEquals(200, r[1]);
		JSONObject a = new JSONObject((String) r[2]);
		String id = a.getString("minenia_id"), theme = a.getString("theme_id"), token = a.getString("token");

		File photo = new File(app.getCacheDir(), "pf.jpg");
		Files.write(photo.toPath(), Backend.jpeg());
		r = run(new HttpHelper(app).setPost(BASE + "app_profile_change.php", HttpHelper.MIME_MULTIPART_FORMDATA)
				.addParam("minenia_id", id).addParam("theme_id", theme).addParam("token", token)
				.addParam("nickname", "写真家").addfile("profile_photo", photo.getPath()));
		String thumb = new JSONObject((String) r[2]).getJSONObject("thumbnail").getString("pfxlarge");
		assertTrue(thumb.startsWith("https://"));

		r = run(new HttpHelper(app).setPost(BASE + "app_profile_get.php").addParam("minenia_id", id)
				.addParam("theme_id", theme).addParam("token", token).addParam("look_minenia_id", id));
		JSONObject profile = new JSONObject((String) r[2]);
		assertEquals("写真家", profile.getString("nickname"));
		assertEquals(thumb, profile.getJSONObject("thumbnail").getString("pfxlarge"));
	}

	@Test
	public void anErrorStatusIsDoneWithItsBodyAndNoNetworkFails() {
		Backend.await();
		Object[] r = run(new HttpHelper(app).setGet("https://apps.service.example/files/none.jpg"));
		assertEquals(true, r[0]);
		assertEquals(404, r[1]);
		assertEquals("not found\n", r[2]);

		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		r = run(new HttpHelper(app).setGet(BASE + "app_account_create_auto.php").addParam("app_id", "0018"));
		assertEquals(false, r[0]);
		assertEquals(HttpHelper.STATUS_NOT_CONNECTED, r[1]);
	}
}
