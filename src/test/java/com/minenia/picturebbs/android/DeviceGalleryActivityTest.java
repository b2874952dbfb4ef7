/*
 * Tests posting from the device gallery against the backend replacement. Before each test, a
 * provider is registered under the MediaStore authority and lists JPEGs the helpers write to app
 * storage. The account AppTest created is then stored as logged in. Each test opens the gallery
 * from a drawer entry of MainActivity and selects pictures. It catches the upload service intents
 * the app queues and runs CruiseUploadService on them by hand. It then compares the app's shared
 * row, or my-posts tile, with the server's copy of the chip.
 */
package com.minenia.picturebbs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Posting pictures from the device gallery: one from a tap, many from check boxes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceGalleryActivityTest extends AppTest {

	/**
	 * postManyAndLandOnMyPosts gives its second picture this time plus 60000 ms, a minute later.
	 */
	static final long TAKEN = 1430476200000L; // 2015-05-01 10:30:00 UTC

	/**
	 * Kept so postManyAndLandOnMyPosts can hand a new intent to the same MainActivity it built.
	 */
	org.robolectric.android.controller.ActivityController<MainActivity> mc;

	/** The device's MediaStore images, as the gallery and the share screen query them. */
	public static class Media extends ContentProvider {
		/**
		 * An in-memory database. A new provider is set up before each test, so each test starts
		 * with an empty images table.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER, latitude REAL,"
					+ " longitude REAL, orientation INTEGER, bucket_display_name TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
			// A uri ending in digits, e.g. one ending in /7, is a one-row lookup: the caller's
			// selection is replaced by _id=? with "7". Other uris keep the caller's selection and
			// sort.
			if (uri.getLastPathSegment().matches("\\d+")) {
				sel = "_id=?";
				args = new String[] { uri.getLastPathSegment() };
			}
			return db.query("images", proj, sel, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			// The id SQLite assigns is appended to the uri, and addPicture parses it back; a
			// failed insert appends -1.
			return ContentUris.withAppendedId(uri, db.insert("images", null, v));
		}

		/**
		 * Method and extras are ignored, so every call is taken as a scan. Only _data is filled;
		 * taken date and coordinates stay null for a scanned file.
		 */
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// MediaStore.scanFile: the file is listed and its content uri returned.
			ContentValues v = new ContentValues();
			v.put("_data", arg);
			android.os.Bundle b = new android.os.Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
			return b;
		}

		/**
		 * Type lookups return null, and update and delete change no rows.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues v, String sel, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}
	}

	@Before
	public void logIn() throws Exception {
		// Registered before any activity is built, so the gallery's and the share screen's queries
		// reach this provider.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		MainActivityTest.saveLogin(app, user);
	}

	/** Writes a JPEG to the device and lists it in the MediaStore; returns its media id. */
	static long addPicture(CruiseApp app, long taken, double lat, double lng) throws Exception {
		// The nanoTime suffix keeps file names distinct when several pictures are added in one
		// test.
		File f = new File(app.getExternalFilesDir(null), "p" + System.nanoTime() + ".jpg");
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(Backend.jpeg());
		}
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("datetaken", taken);
		v.put("latitude", lat);
		v.put("longitude", lng);
		v.put("orientation", 0);
		return ContentUris.parseId(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
	}

	/** Collects the upload statuses the service broadcasts. */
	static List<Integer> uploadStatuses(Context c) {
		final List<Integer> l = new ArrayList<>();
		c.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the status extra is recorded as 0.
				l.add(intent.getIntExtra(CruiseUploadService.KEY_UPLOAD_STATUS, 0));
			}
		}, new IntentFilter(CruiseUploadService.ACTION_UPLOAD_STATUS));
		return l;
	}

	/** Runs the upload service on an intent the app started, as the system would. */
	static void runUpload(Intent intent) {
		// Fails with a plain message if the app started some other component, instead of running
		// the wrong service.
		assertEquals(CruiseUploadService.class.getName(), intent.getComponent().getClassName());
		// onHandleIntent is called directly on the test thread, not through the service's start
		// path.
		Robolectric.buildService(CruiseUploadService.class, intent).create().get().onHandleIntent(intent);
	}

	/** The server's copy of a cruise chip. */
	static JSONObject serverChip(JSONObject user, long chipId) throws Exception {
		return Backend.post("app_chip.php", "minenia_id", user.getString("minenia_id"), "theme_id",
				user.getString("theme_id"), "token", user.getString("token"), "look_minenia_id",
				CruiseConfig.CRUISE_MINENIA_ID, "book_id", "1", "chip_id", String.valueOf(chipId));
	}

	/** The app's row of one of my posts (null when there is none). */
	static ContentValues sharedRow(Context c, long shareId) {
		// The share id is appended to SharedData's uri. With no row, moveToFirst is false and null
		// is returned. The cursor is closed by the try block either way.
		try (Cursor row = c.getContentResolver().query(ContentUris.withAppendedId(SharedData.CONTENT_URI, shareId),
				null, null, null, null)) {
			if (!row.moveToFirst()) return null;
			ContentValues v = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(row, v);
			return v;
		}
	}

	/**
	 * Only tiles currently laid out are searched, so a picture scrolled off screen fails the
	 * lookup. A tile whose tag is missing simply does not match.
	 */
	static DeviceGalleryItemView tile(GridView grid, long mediaId) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			DeviceGalleryItemView v = (DeviceGalleryItemView) grid.getChildAt(i);
			if (Long.valueOf(mediaId).equals(v.mFrame.getTag(R.string.TAG_ID))) return v;
		}
		throw new AssertionError("no tile for " + mediaId);
	}

	DeviceGalleryActivity openGallery(MainActivity main) {
		ListView drawer = (ListView) main.findViewById(R.id.lvDrawerMenu);
		// Index 3 is used as child, position and id alike: the fourth drawer row starts the device
		// gallery.
		drawer.performItemClick(drawer.getChildAt(3), 3, 3);
		Intent intent = shadowOf(main).getNextStartedActivity();
		DeviceGalleryActivity gallery = Robolectric.buildActivity(DeviceGalleryActivity.class, intent).setup().get();
		GridView grid = (GridView) gallery.findViewById(R.id.gvDeviceGallery);
		// A first tile means the gallery's MediaStore query has returned.
		Backend.idleUntil(() -> grid.getChildCount() > 0);
		return gallery;
	}

	@Test
	public void postOnePicture() throws Exception {
		// 35.5 and 139.25 are exact binary fractions, so they can be compared with the server's
		// copy to within 1e-9.
		long mediaId = addPicture(app, TAKEN, 35.5, 139.25);
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		DeviceGalleryActivity gallery = openGallery(mc.get());
		// A tap on the frame, not the check box, starts the share screen for this one picture.
		tile((GridView) gallery.findViewById(R.id.gvDeviceGallery), mediaId).mFrame.performClick();

		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(gallery).getNextStartedActivity())
				.setup().get();
		((EditText) share.findViewById(R.id.edComment)).setText("my first post");
		share.findViewById(R.id.btnShare).performClick();
		// peek leaves the service intent queued for getNextStartedService below.
		Backend.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
		assertTrue(share.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(share).getResultCode());

		// Registered before the service runs, so no status broadcast is missed.
		List<Integer> statuses = uploadStatuses(app);
		Intent upload = shadowOf(app).getNextStartedService();
		long shareId = upload.getLongExtra(ApiCruiseShare.KEY_DB_SHARED_ID, 0);
		ContentValues row = sharedRow(app, shareId);
		// 1 marks the row as waiting to upload; after the upload it is 0.
		assertEquals(1, (int) row.getAsInteger("up_status"));
		File medium = new File(row.getAsString("dev_img_medium")), small = new File(row.getAsString("dvt_img_thumbnail"));
		assertTrue(medium.getName().startsWith(CruiseConfig.DEV_MEDIUM_PREFIX) && medium.length() > 0);
		assertTrue(small.getName().startsWith(CruiseConfig.DEV_SMALL_PREFIX) && small.length() > 0);

		runUpload(upload);
		Backend.idleUntil(() -> statuses.contains(CruiseUploadService.UPLOAD_STATUS_OK));
		// The first broadcast must lie in the range 0 to 360 inclusive, before the OK status
		// arrives.
		assertTrue(statuses.get(0) >= 0 && statuses.get(0) <= 360);
		row = sharedRow(app, shareId);
		assertEquals(0, (int) row.getAsInteger("up_status"));
		JSONObject chip = serverChip(user, row.getAsLong("link_chip_id"));
		assertEquals("my first post", chip.getString("detail"));
		// The server keeps the taken time as the UTC text of TAKEN.
		assertEquals("2015-05-01 10:30:00", chip.getString("memory_date"));
		assertEquals(35.5, chip.getDouble("latitude"), 1e-9);
		assertEquals(139.25, chip.getDouble("longitude"), 1e-9);
		// link_chip_id names the cruise chip read above, and the row's chip_id must equal that
		// chip's my_chip_id.
		assertEquals(row.getAsLong("chip_id"), Long.valueOf(chip.getLong("my_chip_id")));
	}

	@Test
	public void postManyAndLandOnMyPosts() throws Exception {
		long a = addPicture(app, TAKEN, 34.5, 135.5), b = addPicture(app, TAKEN + 60000, 43.0, 141.25);
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		DeviceGalleryActivity gallery = openGallery(mc.get());
		GridView grid = (GridView) gallery.findViewById(R.id.gvDeviceGallery);
		shadowOf(gallery).clickMenuItem(R.id.action_multi);
		Backend.idleUntil(() -> tile(grid, a).mCkb.getVisibility() == android.view.View.VISIBLE);
		tile(grid, a).mCkb.performClick();
		tile(grid, b).mCkb.performClick();
		gallery.findViewById(R.id.btnShare).performClick();
		Backend.idleUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null);

		Intent mine = shadowOf(gallery).getNextStartedActivity();
		// The gallery asks MainActivity for page 2, whose tiles MySharedGalleryFragmentTest reads.
		assertEquals(2, mine.getIntExtra(MainActivity.KEY_MAIN_PAGE, 0));
		List<Intent> uploads = new ArrayList<>();
		// Drains every queued service intent and keeps only those with this test's latitudes. The
		// exact double comparison holds because the values come back as they were put.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			double lat = i.getDoubleExtra("latitude", 0); // rows left pending by other tests are sent too
			if (lat == 34.5 || lat == 43.0) uploads.add(i);
		}
		assertEquals(2, uploads.size());
		// Delivered to the existing MainActivity so that page 2 is shown there.
		mc.newIntent(mine);
		java.util.Set<Double> lats = new java.util.HashSet<>();
		for (Intent up : uploads) {
			long shareId = up.getLongExtra(ApiCruiseShare.KEY_DB_SHARED_ID, 0);
			assertEquals(1, MySharedGalleryFragmentTest.tile(mc.get(), shareId).mUpStatus);
			runUpload(up);
			Backend.idleUntil(() -> MySharedGalleryFragmentTest.tile(mc.get(), shareId).mUpStatus == 0);
			lats.add(serverChip(user, MySharedGalleryFragmentTest.chipOf(app, shareId)).getDouble("latitude"));
		}
		// Compared as a set, so the order in which the uploads ran does not matter.
		assertEquals(java.util.Set.of(34.5, 43.0), lats);
	}
}
