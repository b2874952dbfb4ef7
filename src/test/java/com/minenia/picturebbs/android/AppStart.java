/*
 * Runs the app's opening screens by hand and prints what each one shows. It resolves the launcher
 * entry and builds MainActivity. If MainActivity asked for a result, it builds the splash and
 * start screens from the intents each one started, taps Start, then hands each result back up the
 * chain. It then waits for the gallery grid to stop refreshing before printing the main screen.
 * The print helpers walk a view tree depth first.
 */
package com.minenia.picturebbs.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minenia.lib.StartActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command (mvn -B test -Pstart): starts the launcher Activity of the manifest
 * under Robolectric, against the backend replacement, taps Start on the first page, and prints
 * what each screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Waits up to a minute for a listener on local port 443, so the app's first requests have
		// a server.
		Backend.await();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first launcher match; with none in the manifest, get(0) throws
		// IndexOutOfBoundsException.
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Null when MainActivity started nothing for a result; the splash and start steps are then
		// skipped and only the main screen is printed.
		ShadowActivity.IntentForResult splashReq = shadowOf(main).getNextStartedActivityForResult();
		if (splashReq != null) {
			Activity splash = Robolectric.buildActivity(SplashActivity.class, splashReq.intent).setup().get();
			print(splash);
			// Moves the looper clock on a second so work the splash posted with a delay of up to a
			// second runs before its started intent is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			ShadowActivity.IntentForResult startReq = shadowOf(splash).getNextStartedActivityForResult();
			StartActivity start = Robolectric.buildActivity(StartActivity.class, startReq.intent).setup().get();
			print(start);
			System.out.println("-- tap: Start");
			start.findViewById(com.minenia.lib.R.id.btnStart).performClick();
			// The start screen finishes itself once the tap's request is done; idleUntil gives up
			// after 20 seconds.
			Backend.idleUntil(() -> start.isFinishing());
			// Results are passed up by hand, innermost first: from the start screen to the splash,
			// then from the splash to MainActivity, with no data.
			shadowOf(splash).receiveResult(startReq.intent, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
			shadowOf(main).receiveResult(splashReq.intent, shadowOf(splash).getResultCode(), null);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Backend.idleUntil(() -> !((com.handmark.pulltorefresh.library.PullToRefreshGridView) main
				.findViewById(R.id.gvCruiseGallery)).isRefreshing());
		print(main);
	}

	static void print(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName() + " (" + a.getTitle() + ")");
		print(a.getWindow().getDecorView(), "  ");
	}

	/**
	 * Invisible or gone views are skipped with their whole subtree. The indent is passed
	 * unchanged, so the output is flat. An empty TextView prints nothing. An AdapterView's count
	 * covers only the rows laid out, e.g. "GridView: 6 items on screen", followed by those rows'
	 * texts.
	 */
	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			if (g instanceof android.widget.AdapterView) {
				System.out.println(indent + g.getClass().getSimpleName() + ": " + g.getChildCount() + " items on screen");
			}
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
		}
	}
}
