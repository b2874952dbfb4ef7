package com.evrofen.lib.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends params as a UTF-8 form (application/x-www-form-urlencoded) and reads the reply as a JSON
 * object. Params whose value is null are left out. A body that is not JSON is reported to the
 * error listener as a ParseError.
 */
public class JsonBasicRequest extends Request<JSONObject> {

	private static final String DEFAULT_CHARSET = "UTF-8";

	private final Map<String, String> mParams;
	private final Response.Listener<JSONObject> mListener;

	public JsonBasicRequest(int method, String url, Map<String, String> params,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mParams = params;
		mListener = listener;
	}

	/**
	 * The params given to the constructor, in their order, without the null values.
	 */
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (mParams != null) {
			for (Map.Entry<String, String> e : mParams.entrySet()) {
				if (e.getValue() != null) {
					params.put(e.getKey(), e.getValue());
				}
			}
		}
		return params;
	}

	/**
	 * Decodes the body with the charset of the Content-Type header (UTF-8 when it names none).
	 */
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, DEFAULT_CHARSET));
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}
}
