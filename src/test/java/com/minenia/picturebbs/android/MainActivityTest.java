/*
 * Drives MainActivity under Robolectric through three launch paths against the Backend helper: a
 * first start that goes through SplashActivity and StartActivity, a start with a saved login, and
 * a start whose saved token is refused. saveLogin writes the account into the shared CruiseApp
 * before any activity is built, so the activity finds a stored login, while cruiseChipIds and
 * waitForChips read the cruise grid's adapter to confirm that uploaded chips appear. The shadows
 * only record started activities, so each finished activity's result is carried by hand to the one
 * that started it through receiveResult, in the order the real chain would deliver them.
 */
package com.minenia.picturebbs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.minenia.lib.StartActivity;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The launcher: login at the first start, the cruise page, a token error. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

	/** Logs in as a saved user, as SplashActivity leaves it. */
	static void saveLogin(CruiseApp app, JSONObject account) throws Exception {
		// The fields go onto the app object first and saveLogin is called after them, so that call
		// sees the ids, theme, token and the set login flag together.
		app.mineniaId = account.getString("minenia_id");
		app.themeId = account.getInt("theme_id");
		app.token = account.getString("token");
		app.loginIniFlag = true;
		app.saveLogin();
		// The book template ids are optional in the account JSON: saveBook runs only when the
		// share key is present, and then the lmark key must be present too, or getInt throws a
		// JSONException.
		if (account.has(CruiseConfig.CRUISE_SHARE_BOOK_TPL)) {
			app.saveBook(null, account.getInt(CruiseConfig.CRUISE_SHARE_BOOK_TPL),
					account.getInt(CruiseConfig.CRUISE_LMARK_BOOK_TPL));
		}
	}

	/** The chip ids the cruise grid shows. */
	static Set<Long> cruiseChipIds(MainActivity main) {
		// getRefreshableView unwraps the pull-to-refresh container to the GridView inside it.
		GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.gvCruiseGallery)).getRefreshableView();
		Set<Long> ids = new HashSet<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each adapter item is read as a Cursor, and column 1 is taken as the chip id; the set
			// keeps no order or duplicates, so callers can only test membership.
			ids.add(((Cursor) grid.getAdapter().getItem(i)).getLong(1));
		}
		return ids;
	}

	/**
	 * Gives Backend.idleUntil a check that every id passed is in the grid; other chips on the page
	 * do not matter, and with no ids the check holds at once.
	 */
	static void waitForChips(final MainActivity main, final long... chipIds) {
		Backend.idleUntil(() -> {
			Set<Long> shown = cruiseChipIds(main);
			for (long id : chipIds) if (!shown.contains(id)) return false;
			return true;
		});
	}

	@Test
	public void firstStartLogsInMakesTheBooksAndShowsTheCruisePage() throws Exception {
		// Both chips are uploaded before the activity is built, so the first cruise load can
		// include them.
		long c1 = Backend.upload(user, "first", 35.0, 139.0, System.currentTimeMillis()).getLong("chip_id");
		long c2 = Backend.upload(user, "second", 35.1, 139.1, System.currentTimeMillis()).getLong("chip_id");

		// There is no saved login yet, so building MainActivity must start SplashActivity for a
		// result.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult splashReq = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SplashActivity.class.getName(), splashReq.intent.getComponent().getClassName());

		// The splash is turned within its first second: the start page still opens once.
		ActivityController<SplashActivity> sc = Robolectric.buildActivity(SplashActivity.class, splashReq.intent).setup();
		sc.recreate();
		SplashActivity splash = sc.get();
		// Advancing the main looper by one second lets the recreated splash start StartActivity,
		// and the following null check shows the start was queued once, not again for the first
		// instance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowActivity.IntentForResult startReq = shadowOf(splash).getNextStartedActivityForResult();
		assertNull(shadowOf(splash).getNextStartedActivityForResult());
		StartActivity start = Robolectric.buildActivity(StartActivity.class, startReq.intent).setup().get();
		start.findViewById(com.minenia.lib.R.id.btnStart).performClick();
		Backend.idleUntil(() -> start.isFinishing());
		// The result code and intent set by StartActivity after its button is clicked are relayed
		// to the splash, which must then finish.
		shadowOf(splash).receiveResult(startReq.intent, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
		assertTrue(splash.isFinishing());
		// The splash's own result is relayed to MainActivity, which closes the login chain and
		// lets the cruise page load.
		shadowOf(main).receiveResult(splashReq.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());

		waitForChips(main, c1, c2);
		assertFalse(((TextView) main.findViewById(R.id.tx_msg_boad)).getText().toString().startsWith("null"));
		// The books are made in the background after login, so the lmark book id is awaited; once
		// it is set, the share book id must be too, and the server's book list for this user holds
		// exactly those 2 books.
		Backend.idleUntil(() -> app.lMarkBookId > 0);
		assertTrue(app.shareBookId > 0);
		JSONObject books = Backend.post("app_book_list.php", "minenia_id", app.mineniaId, "look_minenia_id",
				app.mineniaId, "theme_id", String.valueOf(app.themeId), "token", app.token);
		JSONArray list = books.getJSONArray("book_list");
		assertEquals(2, list.length());

		// The login is kept for the next start.
		app.load();
		assertTrue(app.loginIniFlag);
		// The id kept in the app must equal the KEY_MINENIA_ID extra that StartActivity returned.
		assertEquals(shadowOf(start).getResultIntent().getStringExtra("KEY_MINENIA_ID"), app.mineniaId);
	}

	@Test
	public void aSecondStartGoesStraightToTheCruisePage() throws Exception {
		// Saving the login before the build is what makes the next-started-for-result check null:
		// no splash is started.
		saveLogin(app, user);
		long c = Backend.upload(user, "mine", 34.0, 135.0, System.currentTimeMillis()).getLong("chip_id");

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		waitForChips(main, c);

		// Home, then the launcher icon: the page stays and no login starts.
		controller.newIntent(Intent.makeMainActivity(main.getComponentName()));
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void aTokenErrorBringsTheLoginBack() throws Exception {
		// The token is replaced before saveLogin, so the stored login is complete in form but
		// carries a token the server will not accept.
		user.put("token", "not-a-token");
		saveLogin(app, user);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The restart is started from the application context, so it is read from the app's
		// shadow; such a start needs FLAG_ACTIVITY_NEW_TASK, and it must target MainActivity
		// without a KEY_MAIN_PAGE extra.
		Backend.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
		assertFalse(again.hasExtra(MainActivity.KEY_MAIN_PAGE));
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Handing that intent to the running activity must bring the splash back for a result.
		controller.newIntent(again);
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull(login);
		assertEquals(SplashActivity.class.getName(), login.intent.getComponent().getClassName());
	}
}
