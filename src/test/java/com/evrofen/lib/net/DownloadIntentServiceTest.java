package com.evrofen.lib.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.minenia.picturebbs.android.Backend;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DownloadIntentService started by a caller with startService, run as the system runs it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadIntentServiceTest {

	final Application app = RuntimeEnvironment.getApplication();
	final List<int[]> messages = new ArrayList<>();

	/** Starts the service for url (saving to savePath, or the default place when null). */
	void download(String url, String savePath) {
		Intent i = new Intent(app, DownloadIntentService.class).setData(Uri.parse(url));
		if (savePath != null) i.putExtra(DownloadIntentService.KEY_SAVE_PATH, savePath);
		i.putExtra(DownloadIntentService.EXTRA_DOWN_MESSENGER, new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(new int[] { msg.arg1, msg.arg2 });
			}
		}));
		app.startService(i);
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(app.getPackageManager().resolveService(started, 0));
		Robolectric.buildService(DownloadIntentService.class, started).create().startCommand(0, 1);
		Backend.idleUntil(() -> !messages.isEmpty() && messages.get(messages.size() - 1)[0] != 0);
	}

	@Test
	public void savesTheFileToTheGivenPath() throws Exception {
		String url = DownloaderTest.servedPicture();
		File file = new File(app.getCacheDir(), "service.jpg");
		download(url, file.getPath());
		assertEquals(1, messages.get(messages.size() - 1)[0]);
		assertEquals(100, messages.get(messages.size() - 2)[1]);
		assertArrayEquals(Backend.jpeg(), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void withoutAPathSavesUnderExternalStorage() throws Exception {
		String url = DownloaderTest.servedPicture();
		download(url, null);
		assertEquals(1, messages.get(messages.size() - 1)[0]);
		File file = new File(Environment.getExternalStorageDirectory(), Uri.parse(url).getLastPathSegment());
		assertArrayEquals(Backend.jpeg(), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aConnectionFailureOrAnErrorStatusIsReported() {
		download("https://apps.service.example:1/files/x.jpg", new File(app.getCacheDir(), "x.jpg").getPath());
		assertEquals(-1, messages.get(messages.size() - 1)[0]);
		File missing = new File(app.getCacheDir(), "none.jpg");
		messages.clear();
		Backend.await();
		download("https://apps.service.example/files/none.jpg", missing.getPath());
		assertEquals(-1, messages.get(messages.size() - 1)[0]);
		assertFalse(missing.exists());
	}
}
