package com.minenia.picturebbs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The cruise page: the four orders, pull to refresh, paging, the jump to a date. */
@RunWith(RobolectricTestRunner.class)
public class CruiseGalleryFragmentTest extends AppTest {

	static final long DAY = 24 * 3600 * 1000L;
	static final Random RND = new Random();


	/** A place of its own for a test: pictures within 1 km of it are the test's alone. */
	static double[] newPlace() {
		return new double[] { -60 + 120 * RND.nextDouble(), -170 + 340 * RND.nextDouble() };
	}

	/** Logs the user in, starts MainActivity and shows the cruise page for the box around place. */
	static MainActivity openCruise(CruiseApp app, JSONObject user, double[] place) throws Exception {
		MainActivityTest.saveLogin(app, user);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Backend.idleUntil(() -> !grid(main).isRefreshing());
		Scope scope = new Scope();
		ScopeHelper.setCenterDistance(scope, place[0], place[1], 1000f);
		main.changePage(1, scope);
		Backend.idleUntil(() -> !grid(main).isRefreshing());
		return main;
	}

	static PullToRefreshGridView grid(MainActivity main) {
		return (PullToRefreshGridView) main.findViewById(R.id.gvCruiseGallery);
	}

	/** The chip ids of the grid, in the grid's order. */
	static List<Long> shown(MainActivity main) {
		GridView g = grid(main).getRefreshableView();
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < g.getAdapter().getCount(); i++) ids.add(((Cursor) g.getAdapter().getItem(i)).getLong(1));
		return ids;
	}

	/** Waits until the grid shows the ids, and checks they come in this order. */
	static void assertOrder(MainActivity main, Long... ids) {
		List<Long> want = java.util.Arrays.asList(ids);
		Backend.idleUntil(() -> !grid(main).isRefreshing() && shown(main).containsAll(want));
		List<Long> got = shown(main);
		got.retainAll(want);
		assertEquals(want, got);
	}

	/** A view of the picture's tile. */
	static View tileView(MainActivity main, long chipId, int id) {
		GridView g = grid(main).getRefreshableView();
		Backend.idleUntil(() -> g.findViewWithTag(chipId) != null);
		return g.findViewWithTag(chipId).findViewById(id);
	}

	/** A finger pulling the grid down from its top and letting go. */
	static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		int[] ys = { 10, 40, 60, 90, 500, 500 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** A finger tapping the view. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(t, t + 50, action, 1, 1, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tile of its own, laid out as a grid cell. */
	static <V extends View> V cell(V v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 200, 200);
		return v;
	}

	/** Whether the image view shows a picture. */
	static boolean showsPicture(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
	}

	/** Waits until the loader has delivered url, as to any other view that asked for it. */
	static void loadWith(ImageLoader loader, String url) {
		boolean[] done = { false };
		loader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer c, boolean isImmediate) {
				done[0] |= c.getBitmap() != null;
			}

			@Override
			public void onErrorResponse(VolleyError e) {
				throw new AssertionError(e);
			}
		});
		Backend.idleUntil(() -> done[0]);
	}

	static long upload(JSONObject user, double[] place, long taken) throws Exception {
		return Backend.upload(user, "c", place[0], place[1], taken).getLong("chip_id");
	}

	static void suteki(long chipId, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			JSONObject a = Backend.newAccount();
			Backend.post("app_suteki_regist.php", "minenia_id", a.getString("minenia_id"), "theme_id",
					a.getString("theme_id"), "token", a.getString("token"), "look_minenia_id",
					CruiseConfig.CRUISE_MINENIA_ID, "book_id", "1", "chip_id", String.valueOf(chipId));
		}
	}

	static void view(JSONObject user, long chipId, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			Backend.post("app_chip.php", "minenia_id", user.getString("minenia_id"), "theme_id",
					user.getString("theme_id"), "token", user.getString("token"), "look_minenia_id",
					CruiseConfig.CRUISE_MINENIA_ID, "book_id", "1", "chip_id", String.valueOf(chipId));
		}
	}

	@Test
	public void theFourOrdersAndAPullShowTheAreasPictures() throws Exception {
		double[] place = newPlace();
		long now = System.currentTimeMillis();
		// Posted one after another (a second apart), with other taken dates, suteki and view counts.
		long p1 = upload(user, place, now - 2 * DAY);
		Thread.sleep(1100);
		long p2 = upload(user, place, now - DAY);
		Thread.sleep(1100);
		long p3 = upload(user, place, now - 3 * DAY);
		suteki(p1, 2);
		suteki(p3, 1);
		view(user, p2, 2);
		view(user, p3, 1);

		MainActivity main = openCruise(app, user, place);
		assertOrder(main, p3, p2, p1);
		main.findViewById(R.id.rdoVmTake).performClick();
		assertOrder(main, p2, p1, p3);
		main.findViewById(R.id.rdoVmSuteki).performClick();
		assertOrder(main, p1, p3, p2);
		assertEquals("2 / 0", ((TextView) tileView(main, p1, R.id.txtCruiseItemBottomLabel)).getText().toString());
		main.findViewById(R.id.rdoVmView).performClick();
		assertOrder(main, p2, p3, p1);

		main.findViewById(R.id.rdoVmPost).performClick();
		assertOrder(main, p3, p2, p1);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1100);
		long p4 = upload(user, place, now);
		pull(grid(main));
		assertTrue(grid(main).isRefreshing());
		assertOrder(main, p4, p3, p2, p1);
		// What came since the last load is marked NEW.
		assertEquals(View.VISIBLE, tileView(main, p4, R.id.imgNewLabel).getVisibility());
		assertEquals(View.GONE, tileView(main, p3, R.id.imgNewLabel).getVisibility());

		// A failed reload no longer keeps the screen on.
		app.token = "not-a-token";
		pull(grid(main));
		Backend.idleUntil(() -> !grid(main).isRefreshing());
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void scrollingToTheEndLoadsTheOlderPage() throws Exception {
		double[] place = newPlace();
		List<Long> mine = new ArrayList<>();
		for (int i = 0; i < 34; i++) mine.add(upload(user, place, System.currentTimeMillis() - DAY));

		MainActivity main = openCruise(app, user, place);
		// The first page holds 32: the two oldest posts are not there yet.
		assertEquals(32, shown(main).size());
		assertTrue(shown(main).containsAll(mine.subList(2, 34)));
		GridView g = grid(main).getRefreshableView();
		Backend.idleUntil(() -> {
			g.scrollListBy(200);
			return shown(main).containsAll(mine);
		});
		assertEquals(34, shown(main).size());

		// A reused tile given a row without a picture drops the load of the picture before.
		String url = com.evrofen.lib.net.DownloaderTest.servedPicture();
		CruiseItemView tile = cell(new CruiseItemView(main));
		tile.setValues(app.volleyImageLoader, 0, 1, 1, url, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
		tile.setValues(app.volleyImageLoader, 0, 2, 2, null, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
		loadWith(app.volleyImageLoader, url);
		assertFalse(showsPicture(tile.mImg));
	}

	@Test
	public void aTapOnTheLabelJumpsToADay() throws Exception {
		double[] place = newPlace();
		long now = System.currentTimeMillis();
		long old = upload(user, place, now - 10 * DAY);
		long recent = upload(user, place, now - 2 * DAY);
		MainActivity main = openCruise(app, user, place);
		main.findViewById(R.id.rdoVmTake).performClick();
		assertOrder(main, recent, old);

		main.findViewById(R.id.txViewMode).performClick();
		Backend.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now - 5 * DAY);
		datePicker(dialog.getWindow().getDecorView()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertOrder(main, old);
		assertFalse(shown(main).contains(recent));

		// The days after it come with a pull.
		pull(grid(main));
		assertOrder(main, recent, old);
	}

	static DatePicker datePicker(View v) {
		if (v instanceof DatePicker) return (DatePicker) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				DatePicker p = datePicker(((ViewGroup) v).getChildAt(i));
				if (p != null) return p;
			}
		}
		return null;
	}
}
