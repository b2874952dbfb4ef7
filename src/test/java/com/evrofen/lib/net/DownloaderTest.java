package com.evrofen.lib.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.minenia.picturebbs.android.Backend;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Downloader: a file the server serves is saved to the given file. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** The URL of a picture on the server (the original of a new post of Backend.jpeg()). */
	public static String servedPicture() throws Exception {
		Backend.await();
		JSONObject a = Backend.newAccountWithBooks();
		long chipId = Backend.upload(a, "file", 35.0, 139.0, System.currentTimeMillis()).getLong("chip_id");
		JSONObject chip = Backend.post("app_chip.php", "minenia_id", a.getString("minenia_id"), "theme_id",
				a.getString("theme_id"), "token", a.getString("token"), "chip_id", String.valueOf(chipId));
		return chip.getJSONObject("thumbnail").getString("original");
	}

	/** Runs a download; returns the status it reports, negated when it failed. */
	int download(String url, File file) {
		final int[] status = { 0 };
		Downloader d = new Downloader(activity, url, file);
		d.callback(new DownloaderCallbackHandler() {
			@Override
			public void onDone(int statusCode) {
				status[0] = statusCode;
			}

			@Override
			public void onFail(int statusCode, String httpResponse) {
				status[0] = -statusCode;
			}
		});
		d.execute();
		Backend.idleUntil(() -> status[0] != 0);
		return status[0];
	}

	@Test
	public void savesTheFileToTheGivenFile() throws Exception {
		File file = new File(activity.getCacheDir(), "dl.jpg");
		assertEquals(200, download(servedPicture(), file));
		assertArrayEquals(Backend.jpeg(), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aConnectionFailureOrAnErrorStatusFails() {
		Backend.await();
		assertEquals(-991, download("https://apps.service.example:1/files/x.jpg", new File(activity.getCacheDir(), "x.jpg")));
		File missing = new File(activity.getCacheDir(), "none.jpg");
		assertEquals(-404, download("https://apps.service.example/files/none.jpg", missing));
		assertFalse(missing.exists());
	}
}
