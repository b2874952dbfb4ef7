/*
 * Tests the page view of my posts: opening a post from its my-posts tile, paging between posts,
 * opening the full picture, and editing or deleting from the page's menu. post makes a device post
 * at a fixed place with a given EXIF date, openPage taps its tile and builds the activity that tap
 * starts, and page waits on the pager adapter until the current fragment holds that post. Outcomes
 * are checked in the page views, in the intents the pages start, in the SharedData row and in the
 * server chip. The edit screen is started for a result, so its answer is relayed back to the page
 * by hand.
 */
package com.minenia.picturebbs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrofen.lib.base.FormatUtils326;

import java.io.File;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** One of my posts page by page and full screen, edited and deleted from its page. */
@RunWith(RobolectricTestRunner.class)
public class PictureViewMySharedActivityTest extends AppTest {


	/**
	 * Runs before every test, so each opens the app with a stored login.
	 */
	@Before
	public void logIn() throws Exception {
		MainActivityTest.saveLogin(app, user);
	}

	long post(String exifDate, String comment) throws Exception {
		// Every post lands at 35.5, 139.5; only the EXIF date and the comment differ, and the
		// dates set the posts' order in the pager.
		return ShareActivityTest.post(app, ShareActivityTest.photo(app.getExternalFilesDir(null), 35.5, 139.5, exifDate),
				comment);
	}

	/** Taps the tile of a post on my posts and opens its page. */
	static PictureViewMySharedActivity openPage(MainActivity main, long shareId) {
		MySharedGalleryFragmentTest.tile(main, shareId).mFrame.performClick();
		// The intent started by the tile tap is read from MainActivity's shadow and fed to the
		// page activity.
		return Robolectric.buildActivity(PictureViewMySharedActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
	}

	/** The page shown, once it holds the post's data from the server. */
	static PictureViewMySharedFragment page(PictureViewMySharedActivity pv, long shareId) {
		ViewPager pager = (ViewPager) pv.findViewById(R.id.vpPictureView);
		PictureViewMySharedPageAdapter a = (PictureViewMySharedPageAdapter) pager.getAdapter();
		Backend.idleUntil(() -> {
			PictureViewMySharedFragment f = (PictureViewMySharedFragment) a.getFragment(pager.getCurrentItem());
			// The fragment at the current item counts only when it holds the given share id, has
			// its view, and its mUpStatus is not 8.
			return f != null && f.mShareId == shareId && f.mUpStatus != 8 && f.getView() != null;
		});
		// The fragment is looked up again after the wait, since the lambda can only return a
		// boolean.
		return (PictureViewMySharedFragment) a.getFragment(pager.getCurrentItem());
	}

	static String text(PictureViewMySharedFragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/** Taps the picture of a page; returns the full screen it starts. */
	static Intent tapPicture(PictureViewMySharedActivity pv, PictureViewMySharedFragment f) {
		f.getView().findViewById(R.id.imgPreview).performClick();
		// Yields null when the tap starts nothing.
		return shadowOf(pv).getNextStartedActivity();
	}

	@Test
	public void openMyPostsPageByPageAndFullScreen() throws Exception {
		// The posts are a day apart; the newer one sits one page before the older, as the pager
		// steps below show.
		long older = post("2031:09:01 10:00:00", "the older one"), newer = post("2031:09:02 10:00:00", "the newer one");
		long chip = MySharedGalleryFragmentTest.chipOf(app, older);
		// The server's original image path is the value the full-screen intent must carry in
		// FULL_NET_PATH.
		String original = DeviceGalleryActivityTest.serverChip(user, chip).getJSONObject("thumbnail").getString("original");
		MainActivity main = MySharedGalleryFragmentTest.openMyPosts();

		PictureViewMySharedActivity pv = openPage(main, older);
		PictureViewMySharedFragment f = page(pv, older);
		assertEquals("the older one", text(f, R.id.txComment));
		ViewPager pager = (ViewPager) pv.findViewById(R.id.vpPictureView);
		pager.setCurrentItem(pager.getCurrentItem() - 1);
		assertEquals("the newer one", text(page(pv, newer), R.id.txComment));
		pager.setCurrentItem(pager.getCurrentItem() + 1);

		Intent full = tapPicture(pv, page(pv, older));
		assertEquals(original, full.getStringExtra("FULL_NET_PATH"));
		// Opened again, the page is made from the row alone.
		pv = openPage(main, older);
		full = tapPicture(pv, page(pv, older));
		assertEquals(original, full.getStringExtra("FULL_NET_PATH"));
		// CRUISE_CHIP_ID carries the server chip of the post.
		assertEquals(chip, full.getLongExtra("CRUISE_CHIP_ID", 0));

		FullPictureActivity fp = Robolectric.buildActivity(FullPictureActivity.class, full).setup().get();
		Backend.idleUntil(() -> ((ImageView) fp.findViewById(R.id.imgFullPict)).getDrawable() != null);
		assertEquals(original, fp.findViewById(R.id.btnDownload).getTag());
		// Once the full screen has a drawable, its download button must be visible and tagged with
		// the original path.
		assertEquals(View.VISIBLE, fp.findViewById(R.id.btnDownload).getVisibility());
	}

	@Test
	public void aFullScreenThatLooksUpTheOriginalKeepsTheLocalFiles() throws Exception {
		long shareId = post("2031:10:01 10:00:00", "full screen");
		ContentValues row = DeviceGalleryActivityTest.sharedRow(app, shareId);
		// The extras are built by hand from the device row, passing its local full and medium
		// image paths along with the chip id.
		Intent full = new Intent(app, FullPictureActivity.class).putExtra("CALLER", 1).putExtra("DL_STATUS", 2)
				.putExtra("CRUISE_ID", shareId).putExtra("CRUISE_CHIP_ID", row.getAsLong("link_chip_id"))
				.putExtra("FULL_IMG_PATH", row.getAsString("dev_img_src"))
				.putExtra("MED_IMG_PATH", row.getAsString("dev_img_medium"));
		FullPictureActivity fp = Robolectric.buildActivity(FullPictureActivity.class, full).setup().get();
		Backend.idleUntil(() -> fp.findViewById(R.id.btnDownload).getTag() != null);
		Backend.idleUntil(() -> !DeviceGalleryActivityTest.sharedRow(app, shareId).getAsString("net_img_src").isEmpty());
		ContentValues after = DeviceGalleryActivityTest.sharedRow(app, shareId);
		assertEquals(row.getAsString("dev_img_src"), after.getAsString("dev_img_src"));
		assertEquals(row.getAsString("dev_img_medium"), after.getAsString("dev_img_medium"));
		// After the lookup fills net_img_src, the local full and medium paths must be unchanged
		// and the thumbnail file must still exist.
		assertTrue(new File(after.getAsString("dvt_img_thumbnail")).exists());
	}

	@Test
	public void aPageWhosePostIsGoneFromTheServerShowsTheLoadError() throws Exception {
		long shareId = post("2031:11:01 10:00:00", "gone");
		// The chip is deleted on the server before the page opens; page waits past status 8, and
		// the fragment must settle on -8 with the load_err drawable.
		Backend.post("app_cruise_chip_delete.php", "minenia_id", user.getString("minenia_id"), "theme_id",
				user.getString("theme_id"), "token", user.getString("token"), "look_minenia_id",
				CruiseConfig.CRUISE_MINENIA_ID, "book_id", "1", "chip_id",
				String.valueOf(MySharedGalleryFragmentTest.chipOf(app, shareId)));
		PictureViewMySharedActivity pv = openPage(MySharedGalleryFragmentTest.openMyPosts(), shareId);
		PictureViewMySharedFragment f = page(pv, shareId);
		assertEquals(-8, f.mUpStatus);
		ImageView pic = (ImageView) f.getView().findViewById(R.id.imgPreview);
		assertEquals(R.drawable.load_err, shadowOf(pic.getDrawable()).getCreatedFromResId());
	}

	/** Opens the edit screen from the page's menu. */
	static ShareActivity edit(PictureViewMySharedActivity pv, ShadowActivity.IntentForResult[] req) {
		shadowOf(pv).clickMenuItem(R.id.action_edit);
		// The request is stored in req so the caller can relay ShareActivity's answer to the page
		// afterwards.
		req[0] = shadowOf(pv).getNextStartedActivityForResult();
		shadowOf(pv).getNextStartedActivity(); // the same start, as the started list holds it
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, req[0].intent).setup().get();
		// A visible loEdit shows that ShareActivity opened in edit mode.
		assertEquals(View.VISIBLE, share.findViewById(R.id.loEdit).getVisibility());
		return share;
	}

	@Test
	public void editAPostFromItsPage() throws Exception {
		long shareId = post("2031:12:01 10:00:00", "before");
		long chip = MySharedGalleryFragmentTest.chipOf(app, shareId);
		PictureViewMySharedActivity pv = openPage(MySharedGalleryFragmentTest.openMyPosts(), shareId);
		page(pv, shareId);
		ShadowActivity.IntentForResult[] req = new ShadowActivity.IntentForResult[1];
		ShareActivity share = edit(pv, req);
		((EditText) share.findViewById(R.id.edComment)).setText("after");
		// onDateSet is called directly, as the date picker would call it, with February 3, 2030.
		share.onDateSet(null, 2030, Calendar.FEBRUARY, 3);
		share.findViewById(R.id.btnShareSave).performClick();
		Backend.idleUntil(() -> share.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		// The result is relayed by hand to the page activity, which then reloads the post.
		shadowOf(pv).receiveResult(req[0].intent, Activity.RESULT_OK, shadowOf(share).getResultIntent());

		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(FormatUtils326.longDateUTC("2031-12-01 10:00:00"));
		// The expected date is the EXIF time 2031-12-01 10:00:00 read as UTC, held in a
		// default-zone calendar with only year, month and day replaced, so the time of day
		// survives and the date becomes 2030-02-03.
		when.set(2030, Calendar.FEBRUARY, 3);
		Backend.idleUntil(() -> text(page(pv, shareId), R.id.txComment).equals("after"));
		PictureViewMySharedFragment f = page(pv, shareId);
		assertEquals(FormatUtils326.strMatchLongDateTime(when.getTimeInMillis()), text(f, R.id.txDateTime));
		// The full-screen intent still points at the same chip, so editing keeps the chip id.
		assertEquals(chip, tapPicture(pv, f).getLongExtra("CRUISE_CHIP_ID", 0));

		JSONObject server = DeviceGalleryActivityTest.serverChip(user, chip);
		assertEquals("after", server.getString("detail"));
		assertEquals(FormatUtils326.stringDateUTC(when.getTimeInMillis()), server.getString("memory_date"));
		// The server chip holds the new detail and memory_date, while latitude stays 35.5, since
		// only the comment and date changed.
		assertEquals(35.5, server.getDouble("latitude"), 1e-6);
	}

	@Test
	public void deleteAPostFromItsPage() throws Exception {
		long shareId = post("2032:01:01 10:00:00", "to delete");
		long chip = MySharedGalleryFragmentTest.chipOf(app, shareId);
		PictureViewMySharedActivity pv = openPage(MySharedGalleryFragmentTest.openMyPosts(), shareId);
		page(pv, shareId);
		ShareActivity share = edit(pv, new ShadowActivity.IntentForResult[1]);
		// Delete is pressed in the edit screen opened from the page's menu.
		share.findViewById(R.id.btnShareDelete).performClick();
		Backend.idleUntil(() -> share.isFinishing());
		// The start ShareActivity makes on finishing carries KEY_MAIN_PAGE 2.
		assertEquals(2, shadowOf(share).getNextStartedActivity().getIntExtra(MainActivity.KEY_MAIN_PAGE, 0));
		// The device row is gone, and the server answers with result error for the chip.
		assertNull(DeviceGalleryActivityTest.sharedRow(app, shareId));
		assertEquals("error", DeviceGalleryActivityTest.serverChip(user, chip).getString("result"));
	}
}
