package com.minenia.picturebbs.android;

import static com.minenia.picturebbs.android.PictureViewCruiseActivityTest.openPager;
import static com.minenia.picturebbs.android.PictureViewCruiseActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.minenia.lib.ShareIntentActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Sharing a cruise picture to another app. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntentActivityTest {

	@Test
	public void theChosenAppGetsThePictureAndTheText() throws Exception {
		Backend.await();
		CruiseApp app = (CruiseApp) RuntimeEnvironment.getApplication();
		// An app on the device that takes pictures.
		ComponentName photos = new ComponentName("com.example.photos", "com.example.photos.Send");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// The component is added first so the intent filter can be attached to it.
		pm.addActivityIfNotPresent(photos);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		pm.addIntentFilterForActivity(photos, filter);

		JSONObject user = Backend.newAccountWithBooks();
		// A fresh place keeps the cruise page from showing pictures of earlier runs.
		double[] place = CruiseGalleryFragmentTest.newPlace();
		// `x` is the server's chip id of the uploaded picture, used both to open its page and in
		// the shared link.
		long x = Backend.upload(user, "sunset", place[0], place[1], System.currentTimeMillis()).getLong("chip_id");
		PictureViewCruiseActivity pv = openPager(CruiseGalleryFragmentTest.openCruise(app, user, place), x);
		page(pv, x).getView().findViewById(R.id.btnIntentShare).performClick();
		// The share button's start comes only after the picture is saved, so the test waits for
		// it.
		Backend.idleUntil(() -> shadowOf(pv).peekNextStartedActivity() != null);
		Intent toList = shadowOf(pv).getNextStartedActivity();
		// `KEY_IMG_URI` holds a plain file path here, and the file must have content.
		File picture = new File(toList.getStringExtra(ShareIntentActivity.KEY_IMG_URI));
		assertTrue(picture.length() > 0);

		ShareIntentActivity list = Robolectric.buildActivity(ShareIntentActivity.class, toList).setup().get();
		ListView lv = list.getListView();
		int row = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			TextView name = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(com.minenia.lib.R.id.txtName);
			// Rows show the activity class name, and the row stays -1 when no row matches.
			if (name.getText().toString().equals(photos.getClassName())) row = i;
		}
		// The list handles the click by position, so no row view is passed.
		lv.performItemClick(null, row, row);
		Intent sent = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(photos.getPackageName(), sent.getPackage());
		// The chosen app gets the same file as a file URI.
		assertEquals(Uri.fromFile(picture), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("sunset\n"));
		assertTrue(text, text.contains("by " + app.getString(R.string.app_name)));
		// The text ends with the store link plus `&picturebbs=` and the chip id, then a newline;
		// for chip 42 that is the link followed by `&picturebbs=42\n`.
		assertTrue(text, text.endsWith(CruiseConfig.GOOGLE_PLAY_URL + "&picturebbs=" + x + "\n"));
	}
}
