package com.minenia.picturebbs.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Test helpers around the backend replacement (stubs/server), which the build starts on this
 * machine: waiting for it, posting to it directly to set up data, and running the main looper
 * until the app's replies have arrived.
 */
public final class Backend {

	static final String BASE = "https://apps.service.example/web/php/";

	private Backend() {
	}

	/** Waits until the server listens (the build starts it just before the tests). */
	public static void await() {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", 443)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) fail("backend replacement is not running: " + e);
				sleep(200);
			}
		}
	}

	/** Runs the main looper until the condition holds, within a bounded wait. */
	public static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) fail("timed out waiting for the app");
				shadowOf(Looper.getMainLooper()).idle();
				sleep(20);
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Posts form fields (name, value, name, value...) to a CGI and returns its JSON reply. */
	public static JSONObject post(String cgi, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			if (body.length() > 0) body.append('&');
			body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + cgi).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
			return new JSONObject(b.toString("UTF-8"));
		}
	}

	/** A new account on the server: {minenia_id, theme_id, token}. */
	public static JSONObject newAccount() throws Exception {
		return post("app_account_create_auto.php", "app_id", CruiseConfig.APP_ID);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
