/*
 * Covers the two ways a picture reaches ShareActivity: as a share from another app and as a camera
 * shot started from the main screen. `photo` writes a JPEG, optionally with GPS EXIF, and `send`
 * wraps it in an `ACTION_SEND` intent. `shareFromAnotherApp` checks that the intent resolves to
 * ShareActivity, taps Share and picks the upload service start for that file, and `post` then runs
 * the upload and returns the database id of the share. The tests compare the share row and the
 * server's record with the EXIF position and time written into the file.
 */
package com.minenia.picturebbs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Posting a picture another app shares, and a photo from the camera. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest extends AppTest {


	/**
	 * Each test posts as `user`, so its login is saved before any activity is built.
	 */
	@Before
	public void logIn() throws Exception {
		MainActivityTest.saveLogin(app, user);
	}

	/** A JPEG file on the device, with a GPS position and time in its EXIF when lat is not null. */
	static File photo(File dir, Double lat, double lng, String gpsDate) throws Exception {
		// The directory may not exist yet on a fresh test device.
		dir.mkdirs();
		File f = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
		try (FileOutputStream o = new FileOutputStream(f)) {
			// The backend's JPEG bytes give a valid image that EXIF can be written into.
			o.write(Backend.jpeg());
		}
		// A null latitude leaves the file with no EXIF position, so a caller can test pictures
		// without a place.
		if (lat != null) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lng));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng < 0 ? "W" : "E");
			// `gpsDate` must be `yyyy:MM:dd HH:mm:ss`: for "2015:05:01 10:30:00" the date stamp is
			// "2015:05:01" and the time stamp is "10:30:00".
			exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, gpsDate.substring(0, 10));
			exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, gpsDate.substring(11));
			exif.saveAttributes();
		}
		return f;
	}

	static String dms(double v) {
		// Works in milliseconds of arc, and the sign is dropped because the N/S and E/W references
		// carry it.
		long s = Math.round(Math.abs(v) * 3600000);
		// Gives the degrees/minutes/seconds rationals that EXIF uses: 35.25 gives s = 126900000,
		// so 35 degrees, 15 minutes and 0 thousandths of a second, written "35/1,15/1,0/1000".
		return (s / 3600000) + "/1," + (s / 60000 % 60) + "/1," + (s % 60000) + "/1000";
	}

	/** Another app's intent sharing the file with the text. */
	static Intent send(File f, String text) {
		// A file URI is used as the stream, as a gallery app might send it.
		return new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)).putExtra(Intent.EXTRA_TEXT, text);
	}

	/** Another app shares the file to ShareActivity, the user taps Share; returns the service intent. */
	static Intent shareFromAnotherApp(CruiseApp app, File f, String text) {
		Intent send = send(f, text);
		// Checks the manifest routes an image share to ShareActivity before the activity is built
		// by hand.
		assertEquals(ShareActivity.class.getName(),
				app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
		// The shared text must come through as the prefilled comment.
		assertEquals(text, ((EditText) share.findViewById(R.id.edComment)).getText().toString());
		share.findViewById(R.id.btnShare).performClick();
		Backend.idleUntil(() -> share.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		// Other services may start first, so the loop drains them until one carries this file's
		// path as its photo.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (f.getPath().equals(i.getStringExtra(ApiCruiseShare.F_PHOTO))) return i;
		}
		throw new AssertionError("no upload started");
	}

	/** Posts a file as another app shares it, uploads it; returns the share id of its row. */
	static long post(CruiseApp app, File f, String text) {
		Intent up = shareFromAnotherApp(app, f, text);
		DeviceGalleryActivityTest.runUpload(up);
		// Returns 0 when the service intent holds no share id.
		return up.getLongExtra(ApiCruiseShare.KEY_DB_SHARED_ID, 0);
	}

	@Test
	public void postAPictureAnotherAppShares() throws Exception {
		File f = photo(app.getExternalFilesDir(null), 35.25, 139.75, "2015:05:01 10:30:00");
		long shareId = post(app, f, "shared from another app");

		android.content.ContentValues row = DeviceGalleryActivityTest.sharedRow(app, shareId);
		// After a finished upload the row's status is 0 and it still points at the device file.
		assertEquals(0, (int) row.getAsInteger("up_status"));
		assertEquals(f.getPath(), row.getAsString("dev_img_src"));
		JSONObject chip = DeviceGalleryActivityTest.serverChip(user, row.getAsLong("link_chip_id"));
		assertEquals("shared from another app", chip.getString("detail"));
		// The server keeps the EXIF GPS time as the picture's date, reformatted with dashes.
		assertEquals("2015-05-01 10:30:00", chip.getString("memory_date"));
		assertEquals(35.25, chip.getDouble("latitude"), 1e-6);
		assertEquals(139.75, chip.getDouble("longitude"), 1e-6);

		// Another picture shared while the screen is open takes the place of the first.
		ActivityController<ShareActivity> open = Robolectric.buildActivity(ShareActivity.class, send(f, "first")).setup();
		// A second share delivered to the open screen must replace the first picture and its text.
		open.newIntent(send(photo(app.getExternalFilesDir(null), 36.0, 140.0, "2016:06:02 11:00:00"), "second"));
		assertEquals("second", ((EditText) open.get().findViewById(R.id.edComment)).getText().toString());

		// Places whose whole address is in its first line are told apart by it.
		LocationOverlayLayout overlay = (LocationOverlayLayout) open.get().findViewById(R.id.OverlayLayout);
		Address tokyo = new Address(Locale.JAPAN), osaka = new Address(Locale.JAPAN);
		tokyo.setAddressLine(0, "東京都千代田区丸の内1丁目");
		osaka.setAddressLine(0, "大阪府大阪市北区梅田3丁目");
		// Both addresses differ only in their first line, so each list row must show that line.
		overlay.showLocationSelectScreen(Arrays.asList(tokyo, osaka), null);
		assertEquals("大阪府大阪市北区梅田3丁目", overlay.mList.getAdapter().getItem(1));
	}

	@Test
	public void postACameraPhotoAndWatchItUpload() throws Exception {
		// A fake media provider lets the camera output path be resolved to a file.
		Robolectric.setupContentProvider(DeviceGalleryActivityTest.Media.class, MediaStore.AUTHORITY);
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mc.get();
		shadowOf(main).clickMenuItem(R.id.action_camera);
		org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(main).getNextStartedActivity(); // the same start, as the started list holds it
		// The camera is asked to write to `EXTRA_OUTPUT`; that URI is turned into a path to stand
		// in for the shot.
		File shot = new File(com.evrofen.lib.base.MediaUtils326.UriToPath(app,
				(Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		assertEquals(app.pubPictDir, shot.getParentFile());
		// Renaming a generated photo onto that path plays the camera's part of writing the shot.
		photo(app.pubPictDir, 35.5, 139.5, "2015:05:01 10:30:00").renameTo(shot);
		// A null data intent with `RESULT_OK` follows the camera contract when an output URI was
		// given.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

		// On the camera result, main starts ShareActivity with the shot.
		ActivityController<ShareActivity> sc = Robolectric.buildActivity(ShareActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		ShareActivity share = sc.get();
		((EditText) share.findViewById(R.id.edComment)).setText("from the camera");
		share.findViewById(R.id.btnShare).performClick();
		// After Share, this screen starts an activity rather than finishing, and that intent is
		// passed back to main.
		Backend.idleUntil(() -> shadowOf(share).peekNextStartedActivity() != null);
		mc.newIntent(shadowOf(share).getNextStartedActivity());

		Intent up = shadowOf(app).getNextStartedService();
		long shareId = up.getLongExtra(ApiCruiseShare.KEY_DB_SHARED_ID, 0);
		GridView posts = MySharedGalleryFragmentTest.grid(main);
		// The tile's tag is the share id, so this waits until the posts grid shows the new row.
		Backend.idleUntil(() -> posts.findViewWithTag(shareId) != null);
		SharedItemView tile = (SharedItemView) posts.findViewWithTag(shareId);
		assertEquals(View.VISIBLE, tile.mPw.getVisibility());
		List<Boolean> ringShown = new ArrayList<>();
		// Records whether the progress ring is visible at each upload status broadcast, in order.
		app.registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context c, Intent i) {
				ringShown.add(tile.mPw.getVisibility() == View.VISIBLE);
			}
		}, new android.content.IntentFilter(CruiseUploadService.ACTION_UPLOAD_STATUS));
		DeviceGalleryActivityTest.runUpload(up);
		// Waits for at least two broadcasts, the last with the ring hidden; the first must have
		// had it shown.
		Backend.idleUntil(() -> ringShown.size() > 1 && !ringShown.get(ringShown.size() - 1));
		assertTrue(ringShown.get(0));
		// An alpha of 255 means the tile's image is drawn fully opaque once the upload is done.
		assertEquals(255, tile.mImg.getImageAlpha());

		long chip = MySharedGalleryFragmentTest.chipOf(app, shareId);
		JSONObject posted = DeviceGalleryActivityTest.serverChip(user, chip);
		assertEquals("from the camera", posted.getString("detail"));
		assertEquals(35.5, posted.getDouble("latitude"), 1e-6);
		assertEquals(139.5, posted.getDouble("longitude"), 1e-6);
		assertFalse(share.isFinishing());

		// Turned afterwards, the screen does not send the photo again.
		while (shadowOf(app).getNextStartedService() != null);
		// The drain just before this leaves no pending service start, so any start after the
		// recreate would be a second send.
		sc.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
