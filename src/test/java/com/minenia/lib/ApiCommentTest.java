/*
 * Tests the comment calls on a chip of one fixed board. A poster uploads a picture, a reader
 * comments on it, and the comment is read back by chip and through the poster's book, then
 * deleted. The add and chipComments helpers wrap ApiAddComment and ApiGetChipCommentList and wait
 * through answer until slot 0 holds "ok", a total count or an error code. Error callbacks also
 * write slot 0, so an unknown token ends the wait with ERR_API_TOKEN instead of hanging.
 */
package com.minenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.minenia.picturebbs.android.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Comments on a picture of the public board: add, list by chip and by book, delete. */
@RunWith(RobolectricTestRunner.class)
public class ApiCommentTest {

	/**
	 * Board id sent as the first argument of the add, list and delete calls.
	 */
	static final String BOARD = "L00181dzb3sup41kkj4j";

	final Application app = RuntimeEnvironment.getApplication();
	final RequestQueue queue = Volley.newRequestQueue(app);

	/** Waits until the call has answered; returns {ok result or error code, list}. */
	static Object[] answer(Object[] got) {
		// The list callback writes slot 1 before slot 0, so the list is in place when this
		// returns.
		Backend.idleUntil(() -> got[0] != null);
		return got;
	}

	/**
	 * The token is a separate argument from who so a test can send a bad one.
	 */
	Object[] add(JSONObject who, long chipId, String token) throws Exception {
		final Object[] got = new Object[1];
		new ApiAddComment(app, 0) {
			@Override
			protected void ResultOK(String token) {
				got[0] = "ok";
			}

			@Override
			protected void ResultError(String token, int errCd, String errMsg) {
				got[0] = errCd;
				// The error text must equal ApiErrMsg's message for that code; a mismatch fails
				// the assertion inside the callback.
				assertEquals(ApiErrMsg.getErrMsg(app, errCd), errMsg);
			}
		}.setParam(BOARD, who.getInt("theme_id"), who.getString("minenia_id"), 1, chipId, "きれいな写真")
				.exec(queue, token, "comment");
		return answer(got);
	}

	Object[] chipComments(JSONObject who, long chipId, String token) throws Exception {
		// Filter 0 lists comments from all senders.
		return chipComments(who, chipId, token, 0);
	}

	/** sex: the list filter, 0 for all, 1 for male, 2 for female. */
	Object[] chipComments(JSONObject who, long chipId, String token, int sex) throws Exception {
		final Object[] got = new Object[2];
		new ApiGetChipCommentList(app, 0) {
			@Override
			protected void ResultOK(String token, JSONArray results, int allCount, int getCount, int cindex,
					boolean cacheFlag) {
				got[1] = results;
				// The total count, not getCount, is what the tests compare.
				got[0] = allCount;
			}

			@Override
			protected void ResultError(String token, boolean cacheFlag, int errCd, String errMsg) {
				got[0] = errCd;
			}
		}.setBasicParam(who.getString("minenia_id"), who.getInt("theme_id"), BOARD, chipId).setListParam(1, 30, sex, null, null)
				.exec(queue, token, false, "comments");
		return answer(got);
	}

	@Test
	public void addListAndDeleteAComment() throws Exception {
		Backend.await();
		JSONObject poster = Backend.newAccountWithBooks();
		// The upload's answer has chip_id, the chip the comments are attached to, and my_chip_id,
		// which the book list reports.
		JSONObject up = Backend.upload(poster, "commented", 35.0, 139.0, System.currentTimeMillis());
		long chipId = up.getLong("chip_id");
		JSONObject reader = Backend.newAccount();
		String token = reader.getString("token");

		assertEquals("ok", add(reader, chipId, token)[0]);
		Object[] list = chipComments(reader, chipId, token);
		// Exactly one comment, the reader's, on a fresh upload.
		assertEquals(1, list[0]);
		JSONObject comment = ((JSONArray) list[1]).getJSONObject(0);
		assertEquals("きれいな写真", comment.getString(ApiGetChipCommentList.F_COMMENT));
		assertEquals(reader.getString("minenia_id"), comment.getString("minenia_id"));
		// The reader has given no sex, so a male-only list leaves the comment out.
		assertEquals(0, chipComments(reader, chipId, token, 1)[0]);

		// The poster sees it among the comments of the own share book.
		final Object[] book = new Object[2];
		new ApiGetBookCommentList(app, 0) {
			@Override
			protected void ResultOK(String token, JSONArray jsonArray, int all, int get, int cindex, boolean cacheFlag) {
				book[1] = jsonArray;
				// cindex serves only as the non-null marker; the list in slot 1 is written first.
				book[0] = cindex;
			}
		}.setBasicParam(poster.getString("minenia_id"), poster.getInt("theme_id"), poster.getString("minenia_id"),
				poster.getInt("00180002")).setListParam(1, 30, 0, null, null).exec(queue, poster.getString("token"), false, "book");
		answer(book);
		// No response log line under this tag may contain the poster's token.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApiGetBookComment response")) {
			assertFalse(item.msg.contains(poster.getString("token")));
		}
		JSONObject inBook = ((JSONArray) book[1]).getJSONObject(0);
		// The book list must carry the same comment id as the chip list.
		assertEquals(comment.getLong(ApiGetBookCommentList.F_COMMENT_ID), inBook.getLong(ApiGetBookCommentList.F_COMMENT_ID));
		// The book list identifies the chip by my_chip_id from the upload, not by chip_id.
		assertEquals(up.getLong("my_chip_id"), inBook.getLong(ApiGetBookCommentList.F_CHIP_ID));

		final Object[] deleted = new Object[1];
		new ApiDeleteComment(app, 0) {
			@Override
			protected void ResultOK(String token) {
				deleted[0] = "ok";
			}

			@Override
			protected void ResultError(String token, int errcd, String msg) {
				deleted[0] = errcd;
			}
		}.setParam(BOARD, reader.getInt("theme_id"), reader.getString("minenia_id"), 1, chipId,
				comment.getLong(ApiGetChipCommentList.F_COMMENT_ID)).exec(queue, token, "delete");
		assertEquals("ok", answer(deleted)[0]);
		// After the delete, the chip's total count is back to 0.
		assertEquals(0, chipComments(reader, chipId, token)[0]);
	}

	@Test
	public void anUnknownTokenIsAnError() throws Exception {
		Backend.await();
		JSONObject poster = Backend.newAccountWithBooks();
		long chipId = Backend.upload(poster, "x", 35.0, 139.0, System.currentTimeMillis()).getLong("chip_id");
		// The add helper's error callback also checks that the message matches the code.
		assertEquals(ApiErrMsg.ERR_API_TOKEN, add(poster, chipId, "not-a-token")[0]);
		assertEquals(ApiErrMsg.ERR_API_TOKEN, chipComments(poster, chipId, "not-a-token")[0]);
	}
}
