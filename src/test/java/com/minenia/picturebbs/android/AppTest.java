package com.minenia.picturebbs.android;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the backend replacement is up, the app starts as a new process would,
 * and a new account with its share and landmark books is at hand (not yet logged in).
 */
public abstract class AppTest {

	CruiseApp app;
	JSONObject user;

	@Before
	public void newProcess() throws Exception {
		Backend.await();
		app = (CruiseApp) RuntimeEnvironment.getApplication();
		// The in-memory tables are static and outlive a test's app; a new process starts with
		// them empty.
		app.getContentResolver().delete(CruiseData.CONTENT_URI, null, null);
		DBMemoryHelper.getInstance(app).updSutekiDB = 0;
		user = Backend.newAccountWithBooks();
	}
}
