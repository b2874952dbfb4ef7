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
import java.time.Duration;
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
				// Animations (the pull-to-refresh scroll) need the clock to move on.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				sleep(10);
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
		return send(cgi, "application/x-www-form-urlencoded; charset=UTF-8", body.toString().getBytes("UTF-8"));
	}

	static JSONObject send(String cgi, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + cgi).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		try (OutputStream o = c.getOutputStream()) {
			o.write(body);
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
			return new JSONObject(b.toString("UTF-8"));
		}
	}

	/**
	 * Posts a picture to the cruise board as the app's upload does, from an account that has a
	 * share book. Returns the reply ({chip_id, my_chip_id, token}).
	 */
	public static JSONObject upload(JSONObject account, String detail, double lat, double lng, long memoryDate)
			throws Exception {
		String boundary = "b" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] fields = { "minenia_id", account.getString("minenia_id"), "theme_id", account.getString("theme_id"),
				"token", account.getString("token"), "look_minenia_id", CruiseConfig.CRUISE_MINENIA_ID,
				"book_id", "1", "chip_type", CruiseConfig.CHIP_TYPE, "share_type", "1", "detail", detail,
				"memory_date", com.evrofen.lib.base.FormatUtils326.stringDateUTC(memoryDate),
				"latitude", String.valueOf(lat), "longitude", String.valueOf(lng), "time_diff", "+0:00",
				"thumbnail1_kind", CruiseConfig.THUMBNAIL_S, "thumbnail2_kind", CruiseConfig.THUMBNAIL_M,
				"title", "{\"SHARE_ID\":0,\"SEND_DATA\":0}" };
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i]
					+ "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		for (String part : new String[] { "photo", "thumbnail1", "thumbnail2" }) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part
					+ "\"; filename=\"" + part + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			body.write(jpeg());
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return send("app_cruise_chip_regist.php", "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/** A new account with its share and landmark books, as the app makes them after the login. */
	public static JSONObject newAccountWithBooks() throws Exception {
		JSONObject a = newAccount();
		for (String tpl : new String[] { CruiseConfig.CRUISE_SHARE_BOOK_TPL, CruiseConfig.CRUISE_LMARK_BOOK_TPL }) {
			JSONObject b = post("app_book_make.php", "minenia_id", a.getString("minenia_id"), "theme_id",
					a.getString("theme_id"), "token", a.getString("token"), "book_template_id", tpl, "title", tpl,
					"detail", "", "share_type", "3", "lock_info", "{\"password\":0,\"timer\":0}");
			a.put(tpl, b.getInt("book_id"));
		}
		return a;
	}

	/** A small JPEG picture. */
	public static byte[] jpeg() throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.ORANGE);
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", out);
		return out.toByteArray();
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
