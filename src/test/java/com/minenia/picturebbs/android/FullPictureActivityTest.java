/*
 * Tests the full-screen picture of a cruise chip. openFull shows the cruise page around the test's
 * place and opens the chip's pager. It taps the page's preview and builds FullPictureActivity from
 * the intent the pager started. One chip reaches the bronze suteki limit and gets a download
 * button. Its request and completion go through Robolectric's DownloadManager shadow. The other
 * chip has none and must ignore another download's completion.
 */
package com.minenia.picturebbs.android;

import static com.minenia.picturebbs.android.PictureViewCruiseActivityTest.openPager;
import static com.minenia.picturebbs.android.PictureViewCruiseActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A cruise picture full screen, and its download. */
@RunWith(RobolectricTestRunner.class)
public class FullPictureActivityTest extends AppTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own random place and
	 * pictures within 1 km of it.
	 */
	double[] place = CruiseGalleryFragmentTest.newPlace();

	/** Taps the picture on its page and opens the full screen it starts. */
	FullPictureActivity openFull(long chipId) throws Exception {
		PictureViewCruiseActivity pv = openPager(CruiseGalleryFragmentTest.openCruise(app, user, place), chipId);
		page(pv, chipId).getView().findViewById(R.id.imgPreview).performClick();
		Intent i = shadowOf(pv).getNextStartedActivity();
		return Robolectric.buildActivity(FullPictureActivity.class, i).setup().get();
	}

	long upload() throws Exception {
		return Backend.upload(user, "c", place[0], place[1], System.currentTimeMillis()).getLong("chip_id");
	}

	@Test
	public void aMedalPictureShowsFullScreenAndDownloadsIntoPictureBoard() throws Exception {
		long x = upload();
		// Each suteki comes from a new account, which takes the chip to the bronze limit.
		CruiseGalleryFragmentTest.suteki(x, CruiseConfig.MEDAL_BRONZE_LIMIT);
		FullPictureActivity full = openFull(x);
		ImageView img = (ImageView) full.findViewById(R.id.imgFullPict);
		// Waits until the full picture has loaded before the button is checked.
		Backend.idleUntil(() -> img.getDrawable() != null);

		View download = full.findViewById(R.id.btnDownload);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		DownloadManager dm = (DownloadManager) full.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		// The first row of an unfiltered query is this screen's request; its id then looks up the
		// request in the shadow.
		Cursor c = dm.query(new DownloadManager.Query());
		assertTrue(c.moveToFirst());
		DownloadManager.Request req = shadowOf(dm).getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The file goes under Pictures/PictureBoard, named by chip id, e.g. chip 42 gives
		// pictbbs_m_42.jpg.
		assertEquals(Uri.fromFile(new File(dir, "PictureBoard/pictbbs_m_" + x + ".jpg")), shadowOf(req).getDestination());
		assertTrue(shadowOf(req).getUri().toString().startsWith("http"));

		// The download manager reports the end.
		shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The status is set first, so the screen sees success when the broadcast reaches it.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))));
		TextView msg = (TextView) full.findViewById(R.id.txDownloadMsg);
		Backend.idleUntil(() -> msg.getText().toString().equals(app.getString(R.string.notify_text_downloaded)));
		// The finished file is registered by its path.
		Backend.idleUntil(() -> shadowOf(dm).getCompletedDownloadsCount() == 1);
		// The completed download is registered with the same path as the request's destination.
		assertEquals(new File(dir, "PictureBoard/pictbbs_m_" + x + ".jpg").getPath(), shadowOf(dm).getCompletedDownload(0).getPath());

		// A tap on the picture closes the screen.
		img.performClick();
		assertTrue(full.isFinishing());
	}

	@Test
	public void aPictureWithoutAMedalHasNoDownload() throws Exception {
		FullPictureActivity full = openFull(upload());
		ImageView img = (ImageView) full.findViewById(R.id.imgFullPict);
		Backend.idleUntil(() -> img.getDrawable() != null);
		assertEquals(View.GONE, full.findViewById(R.id.btnDownload).getVisibility());

		// Another screen's download ends: this screen has none and is left alone.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
