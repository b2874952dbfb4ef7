/*
 * Exercises the chip calls of the library against Backend. Each test makes fresh accounts and
 * books, creates chips either through the Api classes or by posting straight to the server, then
 * reads them back through ApiChipList or ApiMySutekiList. Callbacks write into small Object
 * arrays: slot 1 gets the value and slot 0 gets the marker last, so answer can wait on slot 0
 * alone. All calls share one Volley queue built on the Robolectric application, and every test
 * first calls Backend.await.
 */
package com.minenia.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.minenia.picturebbs.android.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Chips of a book: create and edit with photos, list, share type, the suteki list. */
@RunWith(RobolectricTestRunner.class)
public class ApiChipTest {

	/**
	 * Chip type sent by every create, direct post and list call here, so chips made and chips
	 * listed all carry the same type.
	 */
	static final String TYPE = "00180001";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One queue per test instance, used by every Api call the test makes.
	 */
	final RequestQueue queue = Volley.newRequestQueue(app);

	/** Waits for a {result or error code, value} pair. */
	static Object[] answer(Object[] got) {
		// Only slot 0 is watched. Every callback writes slot 1 before slot 0, so slot 1 already
		// holds its value when this returns.
		Backend.idleUntil(() -> got[0] != null);
		return got;
	}

	/**
	 * Both paths put the chip id in slot 1; the refused create in the last test is expected to
	 * report 0 there.
	 */
	ApiCreateChip create(final Object[] got) {
		return new ApiCreateChip(app, 0) {
			@Override
			protected void ResultOK(String token, long chipId) {
				// Written before the "ok" marker, so answer never sees slot 0 set while slot 1 is
				// still empty.
				got[1] = chipId;
				got[0] = "ok";
			}

			@Override
			protected void ResultError(String token, int errcd, String msg, long chipId) {
				got[1] = chipId;
				got[0] = errcd;
			}
		};
	}

	/**
	 * Unlike create, the error path leaves slot 1 null, so callers only look at slot 0 after a
	 * failure.
	 */
	ApiEditChip edit(final Object[] got) {
		return new ApiEditChip(app, 0) {
			@Override
			protected void ResultOK(String token, long chipId) {
				got[1] = chipId;
				got[0] = "ok";
			}

			@Override
			protected void ResultError(String token, int errcd, String msg, long chipId) {
				got[0] = errcd;
			}
		};
	}

	/** The chips of owner's book as who sees them, newest entry first. */
	List<ChipListData> list(JSONObject who, String owner, int bookId) throws Exception {
		final List<ChipListData> got = new ArrayList<>();
		// A separate flag is needed because an empty list is still an answer; waiting on got being
		// non-empty would hang when who may see no chips.
		final boolean[] done = { false };
		// The request goes out with who's id, theme and token. The tests pass owner null for who's
		// own book and the owner's id for someone else's book.
		new ApiChipList(app, 0) {
			@Override
			protected void ResultOK(String token, List<ChipListData> chipList) {
				got.addAll(chipList);
				done[0] = true;
			}
		}.setBasicParam(who.getString("minenia_id"), who.getInt("theme_id"), bookId, TYPE, "original", owner, 0)
				.setModeEntryDate(1, 10).exec(queue, who.getString("token"), "list");
		Backend.idleUntil(() -> done[0]);
		return got;
	}

	File photo(String name, int size) throws Exception {
		File f = new File(app.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Encodes a new size×size bitmap as JPEG at quality 90. The tests give the first and
			// second photos different sizes, 16 and 24.
			Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	static byte[] served(String url) throws Exception {
		// Reads the whole body at url, so a served thumbnail can be compared byte for byte with
		// the uploaded file.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** A book of who's that everybody may read (share type 1); returns its id. */
	static int openBook(JSONObject who) throws Exception {
		// The book_id field of the server's JSON answer is the new book's id.
		return Backend.post("app_book_make.php", "minenia_id", who.getString("minenia_id"), "theme_id",
				who.getString("theme_id"), "token", who.getString("token"), "book_template_id", "t", "title", "open",
				"detail", "", "share_type", "1").getInt("book_id");
	}

	/** A chip in who's book, posted directly to the server; returns its id. */
	static long chip(JSONObject who, int bookId) throws Exception {
		// Bypasses ApiCreateChip, so the share, suteki and refusal tests start from a chip made
		// without the client code.
		return Backend.post("app_chip_regist.php", "minenia_id", who.getString("minenia_id"), "theme_id",
				who.getString("theme_id"), "token", who.getString("token"), "book_id", String.valueOf(bookId),
				"chip_type", TYPE, "detail", "shared").getLong("chip_id");
	}

	@Test
	public void createAndEditAChipWithPhotosThenListIt() throws Exception {
		Backend.await();
		JSONObject a = Backend.newAccountWithBooks();
		String id = a.getString("minenia_id");
		// book is the id stored under the key "00180002" in the account that newAccountWithBooks
		// returns.
		int theme = a.getInt("theme_id"), book = a.getInt("00180002");
		// Two capture times: the edit sends the second, and the list must then report it as
		// mMarkingDate.
		long taken = 1420070400000L, retaken = 1420156800000L;

		Object[] created = new Object[2];
		// The third value of setOptionParam, 3, is what the list later returns as mHoshi; the
		// other option values are not checked.
		create(created).setParam(id, theme, id, book).setBasicParam(TYPE, "t1", "first", taken)
				.setOptionParam(35.5, 139.5, 3, -1, -1, 1).setPhoto(photo("p1.jpg", 16)).exec(queue, a.getString("token"), "c");
		assertEquals("ok", answer(created)[0]);
		long chipId = (Long) created[1];
		assertTrue(chipId > 0);

		File second = photo("p2.jpg", 24);
		Object[] edited = new Object[2];
		// Title and type are null here, and the list still shows "t1", so the test expects null
		// fields to leave the stored value unchanged.
		edit(edited).setParam(id, theme, id, book, chipId).setBasicParam(null, null, "second", retaken).setPhoto(second)
				.exec(queue, a.getString("token"), "e");
		assertEquals("ok", answer(edited)[0]);
		// The edit must answer with the same chip id it was given.
		assertEquals(chipId, edited[1]);

		List<ChipListData> l = list(a, null, book);
		assertEquals(1, l.size());
		assertEquals(chipId, l.get(0).mChipId);
		assertEquals("t1", l.get(0).mTitle);
		assertEquals("second", l.get(0).mDetail);
		assertEquals(retaken, l.get(0).mMarkingDate);
		assertEquals(3, l.get(0).mHoshi);
		// The thumbnail URL must serve exactly the second photo's bytes, which shows the edit's
		// photo replaced the first.
		assertArrayEquals(Files.readAllBytes(second.toPath()), served(l.get(0).mThumbnail));
	}

	@Test
	public void aClosedChipIsHiddenFromOthers() throws Exception {
		Backend.await();
		JSONObject a = Backend.newAccount(), b = Backend.newAccount();
		int book = openBook(a);
		long chipId = chip(a, book);
		// b sees the chip before the share change, so the empty list later comes from closing it
		// and not from the book.
		assertEquals(chipId, list(b, a.getString("minenia_id"), book).get(0).mChipId);

		final Object[] changed = new Object[1];
		// Only ResultOK is overridden, so a failed change would leave changed[0] null and answer
		// would keep waiting.
		new ApiChangeShare(app, 0) {
			@Override
			protected void ResultOK(String token) {
				changed[0] = "ok";
			}
		}.setParam(a.getString("minenia_id"), a.getInt("theme_id"), a.getString("minenia_id"), book, chipId,
				ApiConfig.SHARE_CLOSED).exec(queue, a.getString("token"), "s");
		// Used only to wait; the returned array is not checked.
		answer(changed);
		assertEquals(0, list(b, a.getString("minenia_id"), book).size());
		assertEquals(1, list(a, null, book).size());
	}

	@Test
	public void theSutekiListHoldsTheChipsIMarked() throws Exception {
		Backend.await();
		JSONObject a = Backend.newAccount(), b = Backend.newAccount();
		int book = openBook(a);
		long marked = chip(a, book);
		// A second chip that b does not mark, so a call returning every chip of the book would
		// fail the size check.
		chip(a, book);
		Backend.post("app_suteki_regist.php", "minenia_id", b.getString("minenia_id"), "theme_id",
				b.getString("theme_id"), "token", b.getString("token"), "look_minenia_id", a.getString("minenia_id"),
				"book_id", String.valueOf(book), "chip_id", String.valueOf(marked));

		final Object[] got = new Object[2];
		new ApiMySutekiList(app, 0) {
			@Override
			protected void ResultOK(String token, JSONArray chipList, int cacheIndex) {
				got[1] = chipList;
				// cacheIndex is written last and acts as the marker answer waits on.
				got[0] = cacheIndex;
			}
		}.setBasicParam(b.getString("minenia_id"), b.getInt("theme_id"), a.getString("minenia_id"), book)
				.exec(queue, b.getString("token"), 7, "suteki");
		// 7 is the index given to exec, so this checks that exec hands it back unchanged to
		// ResultOK.
		assertEquals(7, answer(got)[0]);
		JSONArray chips = (JSONArray) got[1];
		assertEquals(1, chips.length());
		assertEquals(marked, chips.getJSONObject(0).getLong(ApiMySutekiList.F_CRUISE_CHIP_ID));
		// One mark, from b, gives a count of 1.
		assertEquals(1, chips.getJSONObject(0).getInt(ApiMySutekiList.F_SUTEKI_COUNT));
	}

	@Test
	public void onlyTheOwnerWritesAClosedBookAndItsChips() throws Exception {
		Backend.await();
		JSONObject a = Backend.newAccountWithBooks(), b = Backend.newAccount();
		String owner = a.getString("minenia_id");
		int book = a.getInt("00180002");
		Object[] created = new Object[2];
		// b's own id, theme and token are sent with a's id as owner, writing into a's book. The
		// date is Long.MIN_VALUE because the call is expected to be refused anyway.
		create(created).setParam(b.getString("minenia_id"), b.getInt("theme_id"), owner, book)
				.setBasicParam(TYPE, null, "not mine", Long.MIN_VALUE).exec(queue, b.getString("token"), "c");
		assertEquals(ApiErrMsg.ERR_API_BOOK_NOT_WRITE, answer(created)[0]);
		// A refused create reports chip id 0.
		assertEquals(0L, created[1]);

		Object[] edited = new Object[2];
		// The target chip is made by a directly, so the refusal comes from b not being allowed to
		// write, not from a missing chip.
		edit(edited).setParam(b.getString("minenia_id"), b.getInt("theme_id"), owner, book, chip(a, book))
				.setBasicParam(null, null, "not mine", Long.MIN_VALUE).exec(queue, b.getString("token"), "e");
		assertEquals(ApiErrMsg.ERR_API_BOOK_NOT_WRITE, answer(edited)[0]);
	}
}
