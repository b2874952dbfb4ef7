/*
 * Exercises the my-posts grid that MainActivity opens from its drawer, with posts made on the
 * device through ShareActivityTest.post and posts made only on the server through Backend.upload.
 * A login is stored before each test, and state is then read in three places: tile views found by
 * their share-id tag in the grid, rows of the SharedData content provider, and server chips
 * through DeviceGalleryActivityTest.serverChip. Services that the app starts, such as
 * SharedDbUpdateService and the upload, are taken from the application shadow and run by hand.
 * Retries go through a tile click and the positive button of the dialog it shows, and the helpers
 * here are also called from the other page tests.
 */
package com.minenia.picturebbs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** My posts: their upload state, the pull and full syncs, retrying a failure, the place of a post. */
@RunWith(RobolectricTestRunner.class)
public class MySharedGalleryFragmentTest extends AppTest {


	/**
	 * Runs before every test, so each one opens the app with a stored login and never meets the
	 * splash.
	 */
	@Before
	public void logIn() throws Exception {
		MainActivityTest.saveLogin(app, user);
	}

	/** The my-posts grid MainActivity shows. */
	static GridView grid(MainActivity main) {
		// The grid may not exist yet when this is called, so its presence is awaited before it is
		// unwrapped.
		Backend.idleUntil(() -> main.findViewById(R.id.gvGallery) != null);
		return ((PullToRefreshGridView) main.findViewById(R.id.gvGallery)).getRefreshableView();
	}

	/** Starts the app and opens my posts from the drawer. */
	static MainActivity openMyPosts() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.lvDrawerMenu);
		// Position 1 of the drawer is clicked as a tap would; the child view at that position must
		// already be laid out, and the grid call that follows waits for the my-posts grid.
		drawer.performItemClick(drawer.getChildAt(1), 1, 1);
		grid(main);
		return main;
	}

	/**
	 * Tiles carry their share id as a tag, and the wait covers the time the grid needs to load its
	 * rows after opening.
	 */
	static SharedItemView tile(MainActivity main, long shareId) {
		GridView g = grid(main);
		Backend.idleUntil(() -> g.findViewWithTag(shareId) != null);
		return (SharedItemView) g.findViewWithTag(shareId);
	}

	/** The share ids of the rows linked to a cruise chip. */
	static int rowsLinkedTo(Context c, long chipId) {
		// A count of 1 means the chip is mirrored once on the device, 0 that it is missing, and 2
		// that it is duplicated; the try-with-resources block closes the cursor either way.
		try (Cursor cur = c.getContentResolver().query(SharedData.CONTENT_URI, new String[] { "_id" },
				"link_chip_id=?", new String[] { String.valueOf(chipId) }, null)) {
			return cur.getCount();
		}
	}

	/**
	 * Maps a device share id to the server chip id stored in the link_chip_id column of its row.
	 */
	static long chipOf(Context c, long shareId) {
		return DeviceGalleryActivityTest.sharedRow(c, shareId).getAsLong("link_chip_id");
	}

	@Test
	public void aPullBringsInThePostsMadeElsewhere() throws Exception {
		// One post is made on the device and one only on the server; after the pull, each chip
		// must have exactly one row, so the pull neither misses the remote post nor adds a second
		// row for the device one.
		long mine = ShareActivityTest.post(app, ShareActivityTest.photo(app.getExternalFilesDir(null), 35.0, 135.0,
				"2015:06:01 09:00:00"), "made here");
		long elsewhere = Backend.upload(user, "made elsewhere", 36.0, 136.0, System.currentTimeMillis()).getLong("chip_id");
		MainActivity main = openMyPosts();
		tile(main, mine);

		PullToRefreshGridView ptr = (PullToRefreshGridView) main.findViewById(R.id.gvGallery);
		ptr.setRefreshing(false);
		// The view is put into its refreshing state, then the listener held in the private
		// mOnRefreshListener field is called directly, as a real pull would call it; the wait
		// lasts until the work started by the listener ends the refresh.
		ReflectionHelpers.<PullToRefreshBase.OnRefreshListener<GridView>>getField(ptr, "mOnRefreshListener").onRefresh(ptr);
		Backend.idleUntil(() -> !ptr.isRefreshing());
		assertEquals(1, rowsLinkedTo(app, elsewhere));
		assertEquals(1, rowsLinkedTo(app, chipOf(app, mine)));
	}

	@Test
	public void theReloadItemSyncsTheWholeBookAndMarksLostUploads() throws Exception {
		long elsewhere = Backend.upload(user, "made elsewhere", 36.0, 136.0, System.currentTimeMillis()).getLong("chip_id");
		Intent lost = ShareActivityTest.shareFromAnotherApp(app,
				ShareActivityTest.photo(app.getExternalFilesDir(null), null, 0, null), "never sent");
		// The row for a share handed over from another app, never sent, is identified by the
		// KEY_DB_SHARED_ID extra of the intent.
		long lostId = lost.getLongExtra(ApiCruiseShare.KEY_DB_SHARED_ID, 0);
		MainActivity main = openMyPosts();
		// Before the full sync, the tile of that row reports an mUpStatus of 1.
		assertEquals(1, tile(main, lostId).mUpStatus);

		shadowOf(main).clickMenuItem(R.id.action_reload_all);
		Intent sync = null;
		// Several services may have been started by then; the loop drains the queue and keeps the
		// last one, which must be the sync started by the reload item with LAST_INDEX 0.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) sync = i;
		assertEquals(SharedDbUpdateService.class.getName(), sync.getComponent().getClassName());
		assertEquals(0, sync.getIntExtra("LAST_INDEX", -1));
		// The service is created and given one start command by hand; afterwards the tile of the
		// lost upload shows -1 with the upload-error label, and the remote chip gains exactly one
		// row.
		Robolectric.buildService(SharedDbUpdateService.class, sync).create().startCommand(0, 1);
		Backend.idleUntil(() -> tile(main, lostId).mUpStatus == -1);
		assertEquals(1, rowsLinkedTo(app, elsewhere));
		assertEquals(main.getString(R.string.thumbnail_label_upload_error), tile(main, lostId).mTxtTop.getText().toString());
		// A row can be removed without a notice too.
		assertEquals(1, app.getContentResolver().delete(ContentUris.withAppendedId(SharedData.CONTENT_SILENT_URI, lostId), null, null));
	}

	@Test
	public void aFailedUploadIsSentAgainFromItsTile() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the post fails at once and its row is stored with up_status -1;
		// the network is restored before the retry so the second attempt can reach the server.
		shadowOf(cm).setActiveNetworkInfo(null);
		long shareId = ShareActivityTest.post(app, ShareActivityTest.photo(app.getExternalFilesDir(null), 40.0, 140.0,
				"2015:07:01 08:00:00"), "sent while offline");
		assertEquals(-1, (int) DeviceGalleryActivityTest.sharedRow(app, shareId).getAsInteger("up_status"));
		shadowOf(cm).setActiveNetworkInfo(online);

		MainActivity main = openMyPosts();
		retry(main, shareId);
		// The retry starts the upload service, which runUpload runs by hand; a tile status of 0
		// then marks success, and the server chip holds the comment and the EXIF date 2015:07:01
		// 08:00:00 written as 2015-07-01 08:00:00.
		DeviceGalleryActivityTest.runUpload(shadowOf(app).getNextStartedService());
		Backend.idleUntil(() -> tile(main, shareId).mUpStatus == 0);
		JSONObject chip = DeviceGalleryActivityTest.serverChip(user, chipOf(app, shareId));
		assertEquals("sent while offline", chip.getString("detail"));
		assertEquals("2015-07-01 08:00:00", chip.getString("memory_date"));
	}

	/** Taps a failed tile and the dialog's positive button. */
	static void retry(MainActivity main, long shareId) {
		// mFrame is the part of the tile that takes the tap; the dialog is awaited until it is
		// showing, and the final idle runs what the positive button's click posted.
		tile(main, shareId).mFrame.performClick();
		Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aRefusedUploadLeavesItsFailureNotice() throws Exception {
		// The token is spoiled after login, so the server refuses the upload: the row ends at -1,
		// and the first notification posted carries the upload-fail text.
		app.token = "not-a-token";
		long shareId = ShareActivityTest.post(app, ShareActivityTest.photo(app.getExternalFilesDir(null), 40.0, 140.0,
				"2015:07:01 08:00:00"), "refused");
		assertEquals(-1, (int) DeviceGalleryActivityTest.sharedRow(app, shareId).getAsInteger("up_status"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app.getString(R.string.notify_text_upload_fail),
				shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void aFailedEditOrDeleteIsRetriedFromItsTile() throws Exception {
		long edited = ShareActivityTest.post(app, ShareActivityTest.photo(app.getExternalFilesDir(null), 41.0, 141.0,
				"2015:09:01 08:00:00"), "edit failed");
		long deleted = ShareActivityTest.post(app, ShareActivityTest.photo(app.getExternalFilesDir(null), 42.0, 142.0,
				"2015:09:02 08:00:00"), "delete failed");
		// The chip id is read before the delete, since the row that holds it is gone afterwards.
		long deletedChip = chipOf(app, deleted);
		// As the full sync leaves an edit and a delete that never got their answer.
		for (long[] s : new long[][] { { edited, -2 }, { deleted, -3 } }) {
			// Each pair is a share id and the up_status written straight into its row: -2 for the
			// post whose edit is to be retried and -3 for the one whose delete is.
			android.content.ContentValues v = new android.content.ContentValues();
			v.put("up_status", s[1]);
			app.getContentResolver().update(android.content.ContentUris.withAppendedId(SharedData.CONTENT_URI, s[0]), v,
					null, null);
		}
		MainActivity main = openMyPosts();

		// Retrying the edit opens ShareActivity with the post's stored data, so latitude 41.0 and
		// the old comment arrive; saving a new comment updates the server chip and returns the row
		// to 0.
		retry(main, edited);
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(41.0, edit.getDoubleExtra(main.getString(R.string.TAG_LATITUDE), 0), 0);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, edit).setup().get();
		assertEquals("edit failed", ((TextView) share.findViewById(R.id.edComment)).getText().toString());
		((TextView) share.findViewById(R.id.edComment)).setText("edit sent again");
		share.findViewById(R.id.btnShareSave).performClick();
		Backend.idleUntil(() -> share.isFinishing());
		JSONObject chip = DeviceGalleryActivityTest.serverChip(user, chipOf(app, edited));
		assertEquals("edit sent again", chip.getString("detail"));
		assertEquals(41.0, chip.getDouble("latitude"), 1e-6);
		assertEquals(0, (int) DeviceGalleryActivityTest.sharedRow(app, edited).getAsInteger("up_status"));

		// Retrying the delete removes the device row, and the server then answers the chip lookup
		// with result error.
		retry(main, deleted);
		Backend.idleUntil(() -> DeviceGalleryActivityTest.sharedRow(app, deleted) == null);
		assertEquals("error", DeviceGalleryActivityTest.serverChip(user, deletedChip).getString("result"));
	}

	@Test
	public void aLongPressOpensThePlaceOfAPostOnTheCruisePage() throws Exception {
		long shareId = ShareActivityTest.post(app, ShareActivityTest.photo(app.getExternalFilesDir(null), -33.92, 18.42,
				"2015:08:01 12:00:00"), "at the cape");
		MainActivity main = openMyPosts();
		SharedItemView t = tile(main, shareId);
		// A long press that ended without a click (the finger slid off) leaves the next tap a
		// plain tap, which opens the post's page.
		while (shadowOf(main).getNextStartedActivity() != null);
		t.mFrame.performLongClick();
		// After a long press, CruiseGalleryFragmentTest.tap must open PictureViewMySharedActivity,
		// the post's own page.
		CruiseGalleryFragmentTest.tap(t.mFrame);
		assertEquals(PictureViewMySharedActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		t.mFrame.performLongClick();
		// A long press followed by performClick switches to the cruise page instead, which must
		// then show the post's chip.
		t.mFrame.performClick();
		Backend.idleUntil(() -> main.findViewById(R.id.gvCruiseGallery) != null);
		MainActivityTest.waitForChips(main, chipOf(app, shareId));
	}

	@Test
	public void myPostsAreSyncedInTheBackgroundOnlyWhenTheLastSyncIsOld() throws Exception {
		DBHelper db = DBHelper.getInstance(app);
		// The last sync is set one minute older than DB_UPDATE_TERM, so opening my posts must
		// start SharedDbUpdateService; set to now, the sync is recent and a second MainActivity
		// starts no service.
		db.updSharedDB = System.currentTimeMillis() - CruiseConfig.DB_UPDATE_TERM - 60000;
		openMyPosts();
		Intent sync = shadowOf(app).getNextStartedService();
		assertNotNull(sync);
		assertEquals(SharedDbUpdateService.class.getName(), sync.getComponent().getClassName());

		db.updSharedDB = System.currentTimeMillis();
		openMyPosts();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
