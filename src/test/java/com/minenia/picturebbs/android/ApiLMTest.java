/*
 * Tests the landmark calls as AppTest's user. logIn saves that user's login before each test, and
 * every call here sends app.mineniaId, app.themeId and app.token on app.rqueue. The list, update
 * and delete helpers wrap the Api calls and wait for slot 0. The first test runs one landmark
 * through create, list, update and delete; the second shows that another account's landmark is
 * answered with ERR_API_CHIP_NOT_EXIST.
 */
package com.minenia.picturebbs.android;

import static org.junit.Assert.assertEquals;

import com.minenia.lib.ApiErrMsg;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Landmarks (location bookmarks): create, list, update and delete one. */
@RunWith(RobolectricTestRunner.class)
public class ApiLMTest extends AppTest {


	@Before
	public void logIn() throws Exception {
		// Runs before each test, so app has a saved login before any call is made.
		MainActivityTest.saveLogin(app, user);
	}

	/** Waits for a {chip id or "ok", or error code} answer. */
	static Object answer(Object[] got) {
		// Returns slot 0 itself, which holds a Long chip id, "ok" or an Integer error code.
		Backend.idleUntil(() -> got[0] != null);
		return got[0];
	}

	JSONArray list() {
		final JSONArray[] got = new JSONArray[1];
		new ApiLMList(app, CruiseConfig.DEV_FLAG) {
			@Override
			protected void ResultOK(String token, JSONArray chipList) {
				got[0] = chipList;
			}
		}.setParam(app.mineniaId, app.themeId).exec(app.rqueue, app.token, "list");
		// An empty JSONArray is still non-null, so the wait ends even when no landmarks are left.
		Backend.idleUntil(() -> got[0] != null);
		return got[0];
	}

	Object update(long chipId, String title) {
		final Object[] got = new Object[1];
		// The pairs after the title are read back as follows: the second pair's latitude as south,
		// the third pair's latitude as north and its longitude as east. After this update that
		// gives 34.6, 34.8 and 135.6.
		new ApiLMUpdate(app, CruiseConfig.DEV_FLAG) {
			@Override
			protected void ResultOK(String token, long chip_id) {
				got[0] = chip_id;
			}

			@Override
			protected void ResultError(String token, int errCode, String errMessage) {
				got[0] = errCode;
			}
		}.setParam(app.mineniaId, app.themeId).setData(chipId, 1420070400000L, title, 34.7, 135.5, 34.6, 135.4, 34.8,
				135.6, "Osaka").exec(app.rqueue, app.token, "update");
		return answer(got);
	}

	Object delete(long chipId) {
		final Object[] got = new Object[1];
		new ApiLMDelete(app, CruiseConfig.DEV_FLAG) {
			@Override
			protected void ResultOK(String token) {
				got[0] = "ok";
			}

			@Override
			protected void ResultError(String token, int errCode, String errMessage) {
				got[0] = errCode;
			}
		}.setParam(app.mineniaId, app.themeId, chipId).exec(app.rqueue, app.token, "delete");
		return answer(got);
	}

	@Test
	public void createListUpdateAndDeleteALandmark() throws Exception {
		final Object[] created = new Object[1];
		new ApiLMCreate(app, CruiseConfig.DEV_FLAG) {
			@Override
			protected void ResultOK(String token, long chip_id) {
				created[0] = chip_id;
			}
		}.setParam(app.mineniaId, app.themeId).setData(1420070400000L, "Tower", 35.65, 139.74, 35.6, 139.7, 35.7,
				139.8, "Minato").exec(app.rqueue, app.token, "create");
		// Create answers with a Long chip id; no error callback is overridden, so a failure would
		// leave the wait running.
		long chipId = (Long) answer(created);

		JSONObject mark = list().getJSONObject(0);
		assertEquals(chipId, mark.getLong(ApiLMList.F_CRUISE_CHIP_ID));
		assertEquals("Tower", mark.getString(ApiLMList.F_TITLE));
		assertEquals("Minato", mark.getString(ApiLMList.F_ADDRESS));
		assertEquals(35.6, mark.getDouble(ApiLMList.F_SOUTH_LATITUDE), 0);
		assertEquals(139.8, mark.getDouble(ApiLMList.F_EAST_LONGITUDE), 0);
		// The millisecond value given to setData comes back as this formatted string.
		assertEquals("2015-01-01 00:00:00", mark.getString(ApiLMList.F_MARK_DATE));

		// Update answers with the same chip id it was given.
		assertEquals(chipId, update(chipId, "Castle"));
		mark = list().getJSONObject(0);
		assertEquals("Castle", mark.getString(ApiLMList.F_TITLE));
		assertEquals(34.8, mark.getDouble(ApiLMList.F_NORTH_LATITUDE), 0);

		assertEquals("ok", delete(chipId));
		// After the delete, the list is empty.
		assertEquals(0, list().length());
	}

	@Test
	public void aLandmarkOfAnotherUserCannotBeChangedOrDeleted() throws Exception {
		JSONObject other = Backend.newAccount();
		// A landmark of another account, made by a direct post, so the user's calls target an id
		// they do not own.
		long theirs = Backend.post("app_gps_bookmark_regist.php", "minenia_id", other.getString("minenia_id"),
				"theme_id", other.getString("theme_id"), "token", other.getString("token"), "title", "theirs")
				.getLong("chip_id");
		// Both update and delete report the chip as not existing, not as forbidden.
		assertEquals(ApiErrMsg.ERR_API_CHIP_NOT_EXIST, update(theirs, "mine"));
		assertEquals(ApiErrMsg.ERR_API_CHIP_NOT_EXIST, delete(theirs));
	}
}
