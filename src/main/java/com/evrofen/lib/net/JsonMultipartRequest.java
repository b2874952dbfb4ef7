package com.evrofen.lib.net;

import com.android.volley.Response;
import com.evrofen.lib.base.MediaUtils326;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

/**
 * JsonBasicRequest sent as multipart/form-data: every param is a UTF-8 text part and every file
 * a file part named by its key, carrying the file name and the MIME type of its extension
 * (application/octet-stream when unknown). Null params and null files are left out. The reply
 * is read like JsonBasicRequest's.
 */
public class JsonMultipartRequest extends JsonBasicRequest {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final HttpEntity mEntity;

	public JsonMultipartRequest(int method, String url, Map<String, String> params, Map<String, File> files,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, params, listener, errorListener);

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(UTF_8);
		ContentType text = ContentType.create("text/plain", UTF_8);
		for (Map.Entry<String, String> e : getParams().entrySet()) {
			builder.addTextBody(e.getKey(), e.getValue(), text);
		}
		if (files != null) {
			for (Map.Entry<String, File> e : files.entrySet()) {
				File file = e.getValue();
				if (file == null) {
					continue;
				}
				String mime = MediaUtils326.getMimeType(file.getPath());
				ContentType type = (mime == null || mime.length() == 0)
						? ContentType.APPLICATION_OCTET_STREAM : ContentType.create(mime);
				builder.addBinaryBody(e.getKey(), file, type, file.getName());
			}
		}
		// The files are only read when the body is written.
		mEntity = builder.build();
	}

	/**
	 * multipart/form-data with the boundary of the body.
	 */
	@Override
	public String getBodyContentType() {
		return mEntity.getContentType().getValue();
	}

	/**
	 * The whole body in memory. A file that cannot be read fails the request; Volley hands the
	 * exception to the error listener as a VolleyError.
	 */
	@Override
	public byte[] getBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			mEntity.writeTo(out);
		} catch (IOException e) {
			throw new IllegalStateException("multipart body could not be written", e);
		}
		return out.toByteArray();
	}
}
