/*
 * Tests the cruise picture pager against chips uploaded at one place per test, taken from
 * CruiseGalleryFragmentTest.newPlace, and opened from the cruise grid that openCruise shows.
 * openPager taps a tile and builds the PictureViewCruiseActivity it starts, page waits for the
 * fragment of a given chip to show its picture, and text and shows read that fragment's views.
 * Suteki counts are changed on the server through CruiseGalleryFragmentTest.suteki or
 * Backend.post, then read back through the page after a reload or a toggle tap. Toasts report
 * server errors and the report's thanks.
 */
package com.minenia.picturebbs.android;

import static com.minenia.picturebbs.android.CruiseGalleryFragmentTest.openCruise;
import static com.minenia.picturebbs.android.CruiseGalleryFragmentTest.suteki;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.minenia.lib.ApiErrMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The cruise picture pages: paging, reload, suteki, report. */
@RunWith(RobolectricTestRunner.class)
public class PictureViewCruiseActivityTest extends AppTest {

	/**
	 * A field initializer runs once per test, as JUnit builds a new instance for each test, so
	 * every test uploads to its own place.
	 */
	double[] place = CruiseGalleryFragmentTest.newPlace();

	long upload(String detail) throws Exception {
		// Every chip is placed at the test's place and dated one hour back, 3,600,000 ms before
		// now.
		return Backend.upload(user, detail, place[0], place[1], System.currentTimeMillis() - 3600000).getLong("chip_id");
	}

	/** Taps the picture's tile on the cruise page and opens the pages it starts. */
	static PictureViewCruiseActivity openPager(MainActivity main, long chipId) {
		GridView g = CruiseGalleryFragmentTest.grid(main).getRefreshableView();
		Backend.idleUntil(() -> g.findViewWithTag(chipId) != null);
		// The click goes to loCruiseItemFrame inside the tile tagged with the chip id, and the
		// intent it starts is fed to a new PictureViewCruiseActivity.
		g.findViewWithTag(chipId).findViewById(R.id.loCruiseItemFrame).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(PictureViewCruiseActivity.class, i).setup().get();
	}

	/** The page of the picture, once its chip info has arrived (the picture is shown). */
	static PictureViewCruiseFragment page(PictureViewCruiseActivity pv, long chipId) {
		// A one-element array lets the lambda hand the found fragment out, since a lambda can only
		// capture effectively final locals.
		PictureViewCruiseFragment[] found = new PictureViewCruiseFragment[1];
		Backend.idleUntil(() -> {
			// Several pages may be alive at once, so the match is made on mCruiseChipId, and only
			// once that page's imgPreview is visible.
			for (Fragment f : pv.getFragmentManager().getFragments()) {
				if (f instanceof PictureViewCruiseFragment && ((PictureViewCruiseFragment) f).mCruiseChipId == chipId
						&& f.getView().findViewById(R.id.imgPreview).getVisibility() == View.VISIBLE) {
					found[0] = (PictureViewCruiseFragment) f;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	static boolean shows(Fragment f, int id) {
		return f.getView().findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void pagesShowEachPictureAndReloadFetchesItAgain() throws Exception {
		long a = upload("first");
		long b = upload("second");
		MainActivity main = openCruise(app, user, place);
		PictureViewCruiseActivity pv = openPager(main, a);
		PictureViewCruiseFragment pa = page(pv, a);
		assertEquals("first", text(pa, R.id.txComment));
		// The opening itself is counted, so the view counter reads 1 on the first visit.
		assertEquals("1", text(pa, R.id.txViewCounter));

		ViewPager pager = (ViewPager) pv.findViewById(R.id.vpPictureView);
		// The pager index is the chip's position in the grid order that
		// CruiseGalleryFragmentTest.shown returns.
		pager.setCurrentItem(CruiseGalleryFragmentTest.shown(main).indexOf(b), true);
		PictureViewCruiseFragment pb = page(pv, b);
		assertEquals("second", text(pb, R.id.txComment));
		assertEquals("0", text(pb, R.id.txSutekiCounter));

		// The suteki is added on the server after the page loaded, so only the reload item moves
		// the counter from 0 to 1.
		suteki(b, 1);
		shadowOf(pv).clickMenuItem(R.id.action_reload);
		Backend.idleUntil(() -> text(pb, R.id.txSutekiCounter).equals("1"));
	}

	@Test
	public void sutekiAndUnSutekiChangeTheCountAndTheMedal() throws Exception {
		long x = upload("liked");
		// With MEDAL_BRONZE_LIMIT at 100, as the awaited counts imply, 99 server sutekis plus one
		// tap give 100 and show the bronze medal, and a second tap gives 99 and hides it.
		suteki(x, CruiseConfig.MEDAL_BRONZE_LIMIT - 1);
		MainActivity main = openCruise(app, user, place);
		PictureViewCruiseFragment p = page(openPager(main, x), x);
		ToggleButton btn = (ToggleButton) p.getView().findViewById(R.id.btnSuteki);
		assertFalse(shows(p, R.id.imgBronzeM));

		btn.performClick();
		// Each wait also requires the toggle to be enabled again before its checked state is read.
		Backend.idleUntil(() -> text(p, R.id.txSutekiCounter).equals("100") && btn.isEnabled());
		assertTrue(btn.isChecked());
		assertTrue(shows(p, R.id.imgBronzeM));
		// The cruise page shows it too.
		GridView g = CruiseGalleryFragmentTest.grid(main).getRefreshableView();
		// The medal must also appear on the grid tile tagged with the chip.
		Backend.idleUntil(() -> g.findViewWithTag(x).findViewById(R.id.imgBronzeMedal).getVisibility() == View.VISIBLE);

		btn.performClick();
		Backend.idleUntil(() -> text(p, R.id.txSutekiCounter).equals("99") && btn.isEnabled());
		assertFalse(btn.isChecked());
		assertFalse(shows(p, R.id.imgBronzeM));
	}

	@Test
	public void sutekiErrors() throws Exception {
		long liked = upload("liked elsewhere");
		long gone = upload("deleted");
		MainActivity main = openCruise(app, user, place);
		PictureViewCruiseActivity pv = openPager(main, liked);
		PictureViewCruiseFragment p = page(pv, liked);
		ToggleButton btn = (ToggleButton) p.getView().findViewById(R.id.btnSuteki);

		// Liked meanwhile from another device: the toggle follows the server, and the next tap
		// takes the suteki back.
		Backend.post("app_suteki_regist.php", "minenia_id", user.getString("minenia_id"), "theme_id",
				user.getString("theme_id"), "token", user.getString("token"), "look_minenia_id",
				CruiseConfig.CRUISE_MINENIA_ID, "book_id", "1", "chip_id", String.valueOf(liked));
		// The page was loaded before the server suteki, so this tap is made by a page that still
		// shows the chip unliked.
		btn.performClick();
		Backend.idleUntil(() -> btn.isEnabled());
		assertTrue(btn.isChecked());
		btn.performClick();
		Backend.idleUntil(() -> btn.isEnabled());
		assertFalse(btn.isChecked());
		assertEquals("0", text(p, R.id.txSutekiCounter));

		// A picture the server no longer has.
		ViewPager pager = (ViewPager) pv.findViewById(R.id.vpPictureView);
		pager.setCurrentItem(CruiseGalleryFragmentTest.shown(main).indexOf(gone), true);
		PictureViewCruiseFragment pg = page(pv, gone);
		// The chip is deleted on the server after its page loaded, so the tap gets the
		// chip-not-exist error as a toast, and the counter and toggle stay at 0 and unchecked.
		Backend.post("app_cruise_chip_delete.php", "minenia_id", user.getString("minenia_id"), "theme_id",
				user.getString("theme_id"), "token", user.getString("token"), "look_minenia_id",
				CruiseConfig.CRUISE_MINENIA_ID, "book_id", "1", "chip_id", String.valueOf(gone));
		ToggleButton gbtn = (ToggleButton) pg.getView().findViewById(R.id.btnSuteki);
		gbtn.performClick();
		Backend.idleUntil(() -> gbtn.isEnabled());
		assertEquals(ApiErrMsg.getErrMsg(app, ApiErrMsg.ERR_API_CHIP_NOT_EXIST), ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(pg, R.id.txSutekiCounter));
		assertFalse(gbtn.isChecked());
	}

	@Test
	public void reportSendsAndThanks() throws Exception {
		long x = upload("bad");
		PictureViewCruiseActivity pv = openPager(openCruise(app, user, place), x);
		page(pv, x);
		// The no-good item sends a report, and the toast carrying the report-violation text is
		// awaited.
		shadowOf(pv).clickMenuItem(R.id.action_no_good);
		String thanks = app.getString(R.string.minenia_lib_report_violation);
		Backend.idleUntil(() -> thanks.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void reloadAndShareAtOnceOnThePageAtPosition1BothHappen() throws Exception {
		upload("one");
		upload("two");
		MainActivity main = openCruise(app, user, place);
		// The chip at grid position 1 is taken, the position this case is about.
		long second = CruiseGalleryFragmentTest.shown(main).get(1);
		PictureViewCruiseActivity pv = openPager(main, second);
		PictureViewCruiseFragment p = page(pv, second);
		suteki(second, 1);
		shadowOf(pv).clickMenuItem(R.id.action_reload);
		// The reload's reply waits on the main looper while the share starts.
		Thread.sleep(1000);
		// The share button is pressed while the reload's reply is still pending.
		p.getView().findViewById(R.id.btnIntentShare).performClick();
		Backend.idleUntil(() -> text(p, R.id.txSutekiCounter).equals("1"));
		// Both effects must be seen: the counter refreshed to 1, and ShareIntentActivity started
		// from the pager.
		Backend.idleUntil(() -> shadowOf(pv).peekNextStartedActivity() != null);
		assertEquals(com.minenia.lib.ShareIntentActivity.class.getName(),
				shadowOf(pv).getNextStartedActivity().getComponent().getClassName());
		// Turned afterwards, the pages do not share again.
		pv.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
