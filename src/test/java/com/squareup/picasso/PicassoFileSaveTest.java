/*
 * Loads a picture from the server through Picasso with a PicassoFileSave transformation and checks
 * that the named file then holds it. A Target records the delivered bitmap, the main looper runs
 * until it arrives, and the file is then decoded and measured; a second load of the same url with
 * another path checks that this file is written too.
 */
package com.squareup.picasso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.evrofen.lib.net.DownloaderTest;
import com.minenia.picturebbs.android.Backend;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PicassoFileSave as a transformation of a picture Picasso loads from the server. */
@RunWith(RobolectricTestRunner.class)
public class PicassoFileSaveTest {

	@Test
	public void savesTheLoadedBitmapToItsFile() throws Exception {
		String url = DownloaderTest.servedPicture();
		Application app = RuntimeEnvironment.getApplication();
		File file = new File(app.getCacheDir(), "picasso.jpg");
		// One-element array so the anonymous Target can set the delivered bitmap that the waits
		// below read.
		final Bitmap[] loaded = { null };
		Target target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				loaded[0] = bitmap;
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				// A failed load ends the test at once instead of waiting out the timeout.
				throw new AssertionError("load failed");
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};
		Picasso picasso = new Picasso.Builder(app).build();
		picasso.load(url).transform(new PicassoFileSave(file.getPath())).into(target);
		// Picasso applies transformations before delivery, so the file is complete once the target
		// has the bitmap.
		Backend.idleUntil(() -> loaded[0] != null);
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		assertNotNull(saved);
		assertEquals(64, saved.getWidth());
		assertEquals(48, saved.getHeight());

		// The same picture for another file is saved there too.
		File other = new File(app.getCacheDir(), "picasso2.jpg");
		// Cleared so the next wait ends only on the second delivery, not on the bitmap left from
		// the first.
		loaded[0] = null;
		picasso.load(url).transform(new PicassoFileSave(other.getPath())).into(target);
		Backend.idleUntil(() -> loaded[0] != null);
		assertTrue(other.length() > 0);
	}
}
