package com.minenia.picturebbs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** My suteki footprints (page 3), its picture pages and the jump to the place on the cruise page. */
@RunWith(RobolectricTestRunner.class)
public class SutekiGalleryFragmentTest extends AppTest {

	static final long DAY = 86400000L;

	JSONObject poster;
	double lat, lng;

	@Before
	public void setUp() throws Exception {
		poster = Backend.newAccountWithBooks();
		lat = 20 + new Random().nextDouble() * 40;
		lng = 20 + new Random().nextDouble() * 100;
	}

	long post(double dLat, long daysAgo) throws Exception {
		return Backend.upload(poster, "p", lat + dLat, lng, System.currentTimeMillis() - daysAgo * DAY).getLong("chip_id");
	}

	void suteki(long chipId, boolean on) throws Exception {
		JSONObject r = Backend.post(on ? "app_suteki_regist.php" : "app_suteki_delete.php", "minenia_id",
				user.getString("minenia_id"), "theme_id", user.getString("theme_id"), "token", user.getString("token"),
				"look_minenia_id", CruiseConfig.CRUISE_MINENIA_ID, "book_id", "1", "chip_id", String.valueOf(chipId));
		assertEquals("ok", r.getString("result"));
	}

	static GridView grid(MainActivity main) {
		return ((PullToRefreshGridView) main.findViewById(R.id.gvGallery)).getRefreshableView();
	}

	static Set<Long> shown(MainActivity main) {
		GridView grid = grid(main);
		Set<Long> ids = new HashSet<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ids.add(((Cursor) grid.getAdapter().getItem(i)).getLong(1));
		}
		return ids;
	}

	static void waitForGrid(MainActivity main, Long... chipIds) {
		Backend.idleUntil(() -> Set.of(chipIds).equals(shown(main)));
	}

	static View tile(MainActivity main, long chipId) {
		Backend.idleUntil(() -> grid(main).findViewWithTag(chipId) != null);
		return ((SutekiItemView) grid(main).findViewWithTag(chipId)).mFrame;
	}

	MainActivity openSutekiPage(ActivityController<MainActivity> ac) throws Exception {
		MainActivityTest.saveLogin(app, user);
		MainActivity main = ac.setup().get();
		Backend.idleUntil(() -> app.lastUpdate > 0);
		ListView drawer = (ListView) main.findViewById(R.id.lvDrawerMenu);
		drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static PictureViewSutekiFragment page(PictureViewSutekiActivity pv, int pos) {
		ViewPager vp = (ViewPager) pv.findViewById(R.id.vpPictureView);
		vp.setCurrentItem(pos);
		Backend.idleUntil(() -> {
			PictureViewSutekiFragment f = (PictureViewSutekiFragment) ((PictureViewSutekiPageAdapter) vp.getAdapter()).getFragment(pos);
			return f != null && f.getView().findViewById(R.id.imgPreview).getVisibility() == View.VISIBLE;
		});
		return (PictureViewSutekiFragment) ((PictureViewSutekiPageAdapter) vp.getAdapter()).getFragment(pos);
	}

	static String sutekiCount(PictureViewSutekiFragment f) {
		return ((TextView) f.getView().findViewById(R.id.txSutekiCounter)).getText().toString();
	}

	static int newMark(PictureViewSutekiFragment f) {
		return f.getView().findViewById(R.id.imgNewLabelM).getVisibility();
	}

	@Test
	public void mySutekiFootprints() throws Exception {
		long a = post(0, 1), b = post(1, 3);
		suteki(a, true);
		suteki(b, true);
		MainActivity main = openSutekiPage(Robolectric.buildActivity(MainActivity.class));
		waitForGrid(main, a, b);

		// Reload: a picture liked since (posted after the cruise list was seen, with no place), one
		// taken back.
		Thread.sleep(1100);
		long c = Backend.upload(poster, "c", 0, 0, System.currentTimeMillis() - 2 * DAY).getLong("chip_id");
		suteki(c, true);
		suteki(b, false);
		shadowOf(main).clickMenuItem(R.id.action_reload_all);
		waitForGrid(main, a, c);

		// A tap opens the pages, newest taken first; only the picture posted since is marked new.
		// A long press that ended without a click (the finger slid off) leaves it a plain tap.
		tile(main, a).performLongClick();
		CruiseGalleryFragmentTest.tap(tile(main, a));
		Intent i = shadowOf(main).getNextStartedActivity();
		ActivityController<PictureViewSutekiActivity> pvc = Robolectric.buildActivity(PictureViewSutekiActivity.class, i).setup();
		PictureViewSutekiActivity pv = pvc.get();
		PictureViewSutekiFragment pa = page(pv, 0);
		assertEquals(a, pa.mCruiseChipId);
		assertEquals(View.GONE, newMark(pa));
		assertTrue(((ToggleButton) pa.getView().findViewById(R.id.btnSuteki)).isChecked());
		assertEquals("1", ((TextView) pa.getView().findViewById(R.id.txSutekiCounter)).getText().toString());
		PictureViewSutekiFragment pc = page(pv, 1);
		assertEquals(c, pc.mCruiseChipId);
		assertEquals(View.VISIBLE, newMark(pc));

		// A suteki taken back shows so on the page built again after a turn.
		ToggleButton abtn = (ToggleButton) pa.getView().findViewById(R.id.btnSuteki);
		abtn.performClick();
		Backend.idleUntil(() -> abtn.isEnabled());
		assertEquals("0", sutekiCount(pa));
		pvc.recreate();
		pv = pvc.get();
		PictureViewSutekiFragment turned = page(pv, 0);
		assertFalse(((ToggleButton) turned.getView().findViewById(R.id.btnSuteki)).isChecked());
		assertEquals("0", sutekiCount(turned));
		// One the server refuses (the picture is gone) turns the toggle back.
		Backend.post("app_cruise_chip_delete.php", "minenia_id", poster.getString("minenia_id"), "theme_id",
				poster.getString("theme_id"), "token", poster.getString("token"), "look_minenia_id",
				CruiseConfig.CRUISE_MINENIA_ID, "book_id", "1", "chip_id", String.valueOf(c));
		ToggleButton cbtn = (ToggleButton) page(pv, 1).getView().findViewById(R.id.btnSuteki);
		cbtn.performClick();
		Backend.idleUntil(() -> cbtn.isEnabled());
		assertTrue(cbtn.isChecked());

		// The picture opens the full view.
		page(pv, 0).getView().findViewById(R.id.imgPreview).performClick();
		Intent full = shadowOf(pv).getNextStartedActivity();
		assertEquals(FullPictureActivity.CALL_SUTEKI, full.getIntExtra(FullPictureActivity.KEY_CALLER, 0));
		FullPictureActivity fp = Robolectric.buildActivity(FullPictureActivity.class, full).setup().get();
		assertFalse(fp.isFinishing());
		Backend.idleUntil(() -> ((ImageView) fp.findViewById(R.id.imgFullPict)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) fp.findViewById(R.id.imgFullPict)).getDrawable()).getBitmap() != null);

		// A long press on a picture with no place opens it; with a place it opens the cruise page
		// there: this picture, not the one 100 km away.
		longPress(tile(main, c));
		assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra(PictureViewSutekiPageAdapter.KEY_POS, -1));
		longPress(tile(main, a));
		MainActivityTest.waitForChips(main, a);
		assertFalse(MainActivityTest.cruiseChipIds(main).contains(b));
	}

	static void longPress(View v) {
		v.performLongClick();
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theListLoadsPageByPageAndReloadsOnReturnOnlyWhenOlderThanFiveMinutes() throws Exception {
		Set<Long> all = new HashSet<>();
		for (int n = 0; n < 40; n++) {
			long id = post(0, n + 1);
			suteki(id, true);
			all.add(id);
		}
		ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class);
		MainActivity main = openSutekiPage(ac);
		Backend.idleUntil(() -> shown(main).size() == 32);
		// Scroll events that come before the next page is written ask for it once.
		int asked = ShadowLog.getLogsForTag("ApiSutekiList param").size();
		for (int n = 0; n < 10; n++) grid(main).scrollListBy(40);
		assertTrue(ShadowLog.getLogsForTag("ApiSutekiList param").size() - asked <= 2);
		grid(main).setSelection(31);
		Backend.idleUntil(() -> all.equals(shown(main)));
		assertEquals(40, grid(main).getAdapter().getCount());
		// The pages are written: the screen may go off again.
		Backend.idleUntil(() -> (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

		// A reused tile given a row without a picture drops the load of the picture before.
		String url = com.evrofen.lib.net.DownloaderTest.servedPicture();
		SutekiItemView tile = CruiseGalleryFragmentTest.cell(new SutekiItemView(main));
		tile.setValues(app.volleyImageLoader, 0, 1, 1, url, 0, 0, 0, 0, 0, 0, 0, 0);
		tile.setValues(app.volleyImageLoader, 0, 2, 2, null, 0, 0, 0, 0, 0, 0, 0, 0);
		CruiseGalleryFragmentTest.loadWith(app.volleyImageLoader, url);
		assertFalse(CruiseGalleryFragmentTest.showsPicture(tile.mImg));

		// Back on the page within five minutes the list stays; later it is fetched again.
		long x = post(0, 0);
		suteki(x, true);
		ac.pause().stop().restart().start().resume();
		assertFalse(((PullToRefreshGridView) main.findViewById(R.id.gvGallery)).isRefreshing());
		assertEquals(all, shown(main));
		DBMemoryHelper.getInstance(app).updSutekiDB -= CruiseConfig.DB_UPDATE_TERM + 1000;
		ac.pause().stop().restart().start().resume();
		Backend.idleUntil(() -> shown(main).contains(x));
	}
}
