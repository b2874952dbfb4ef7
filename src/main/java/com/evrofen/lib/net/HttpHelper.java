/*
 * Runs one HTTP GET or POST on a background thread and delivers the outcome to a UI-side Handler.
 * Builder calls set the method, URL, parameters, files, headers, credentials and optional progress
 * dialog before execute(). onPreExecute shows the dialog and creates a response handler that
 * stores the status code and body text in fields. doInBackground builds the client, headers and
 * body, runs the request and records any failure in the same fields. onPostExecute dismisses the
 * dialog and packs status, success flag and text into a Bundle under STATUS, SUCCESS and RESPONSE.
 */
package com.evrofen.lib.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evrofen.lib.base.Log;
import com.evrofen.lib.base.MediaUtils326;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpHelper extends AsyncTask<Void, Void, Void> {
	public static final int POST_TYPE = 1;
	public static final int GET_TYPE = 2;
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String MIME_TEXT_PLAIN = "text/plain";
	public static final String MIME_MULTIPART_FORMDATA = "multipart/form-data";
	public static final String MIME_FORM_ENCODED = "application/x-www-form-urlencoded";
	public static final String REQUEST_ENCODING = HTTP.UTF_8;
	public static final String RESPONSE_ENCODING = HTTP.UTF_8;
	public static final int STATUS_BAD_REQUEST = HttpStatus.SC_BAD_REQUEST;
	/**
	 * Codes outside the HTTP range: 991 marks an exception while building, sending or reading, and
	 * 992 marks no active network.
	 */
	public static final int STATUS_EX_ERROR = 991;
	public static final int STATUS_NOT_CONNECTED = 992;

	protected Context mContext;
	private String url = null;
	private int requestType = 0;
	private String contentType = null;
	private String userAgent = null;
	private HashMap<String, String> additionalHeaders = null;
	private List<NameValuePair> params = null;
	private List<FileParam> files = null;
	private String user = null;
	private String pass = null;
	/**
	 * Receives the single result message from onPostExecute; when null the result is computed but
	 * never delivered.
	 */
	private Handler uiHandler = null;
	private ResponseHandler<Void> responseHandler = null;
	/**
	 * A non-null value here is what marks the request as failed in onPostExecute, whatever
	 * responseCD holds.
	 */
	private String responseErrorMsg = null;
	private String responseSuccessMsg = null;
	/**
	 * Holds the HTTP status on a completed exchange, or 400, 991 or 992 when the request failed
	 * before or during sending.
	 */
	private int responseCD = 0;
	private ProgressDialog dialog = null;
	private boolean isDialogRequiredFlag = false;
	/**
	 * Tracks whether the dialog is on screen, so repeated onStart calls do not stack dialogs and
	 * onPause only dismisses one that was shown.
	 */
	private boolean isDialogShow = false;
	private String dialogMsg = null;

	public HttpHelper(Context context) {
		mContext = context;
		params = new ArrayList<NameValuePair>();
		files = new ArrayList<FileParam>();
		additionalHeaders = new HashMap<String, String>();
	}

	public HttpHelper setGet(String url) {
		this.requestType = GET_TYPE;
		this.url = url;
		return this;
	}

	public HttpHelper setPost(String url, String contentType) {
		this.requestType = POST_TYPE;
		this.contentType = contentType;
		this.url = url;
		return this;
	}

	public HttpHelper setPost(String url) {
		this.setPost(url, MIME_FORM_ENCODED);
		return this;
	}

	public HttpHelper setUA(String ua) {
		this.userAgent = ua;
		return this;
	}

	public HttpHelper addParam(String paramName, String paramValue) {
		params.add(new BasicNameValuePair(paramName, paramValue));
		return this;
	}

	/**
	 * Replaces the list rather than appending, so earlier addParam values are dropped and later
	 * addParam calls add to the caller's list.
	 */
	public HttpHelper addParamList(List<NameValuePair> params) {
		this.params = params;
		return this;
	}

	public HttpHelper addfile(String paramName, String filePath, String mimeType, String charSet) {
		files.add(new FileParam(paramName, filePath, mimeType, charSet));
		return this;
	}

	public HttpHelper addfile(String paramName, String filePath, String mimeType) {
		files.add(new FileParam(paramName, filePath, mimeType));
		return this;
	}

	public HttpHelper addfile(String paramName, String filePath) {
		files.add(new FileParam(paramName, filePath));
		return this;
	}

	public HttpHelper addHeader(String headName, String headValue) {
		additionalHeaders.put(headName, headValue);
		return this;
	}

	public HttpHelper setUser(String user, String pass) {
		this.user = user;
		this.pass = pass;
		return this;
	}

	public HttpHelper callback(HttpHelperCallbackHandler handler) {
		this.uiHandler = handler;
		return this;
	}

	protected boolean isDialogRequired() {
		return isDialogRequiredFlag;
	}

	public HttpHelper setDialogRequired(boolean flag, String msg) {
		isDialogRequiredFlag = flag;
		dialogMsg = msg;
		return this;
	}

	public final class FileParam {
		private final String paramName;
		private final String filePath;
		private final String mimeType;
		private final String charSet;

		public FileParam(String paramName, String filePath, String mimeType, String charSet) {
			this.paramName = paramName;
			this.filePath = filePath;
			// A null MIME type is derived from the file path, so the two-argument constructor
			// never leaves mimeType null by itself.
			this.mimeType = (mimeType == null) ? MediaUtils326.getMimeType(filePath) : mimeType;
			this.charSet = charSet;
		}

		public FileParam(String paramName, String filePath, String mimeType) {
			this(paramName, filePath, mimeType, null);
		}

		public FileParam(String paramName, String filePath) {
			this(paramName, filePath, null, null);
		}
	}

	public void onStart() {
		if (!isDialogShow && isDialogRequiredFlag) {
			dialog = new ProgressDialog(mContext);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.setMessage(dialogMsg);
			dialog.show();
			isDialogShow = true;
		}
	}

	/**
	 * dismiss can throw IllegalArgumentException when the dialog's window is already gone; the
	 * finally block resets state either way so a later onStart can show a new dialog.
	 */
	public void onPause() {
		if (isDialogShow && isDialogRequiredFlag && dialog != null) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.d("HttpHelper on Pause", "catch IllegalArgumentException");
			} finally {
				dialog = null;
				isDialogShow = false;
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		onStart();
		// Built here on the UI thread but invoked on the background thread inside
		// httpClient.execute, writing its results into the shared fields.
		responseHandler = new ResponseHandler<Void>() {
			@Override
			public Void handleResponse(HttpResponse httpResponse) throws IOException {
				StatusLine status = httpResponse.getStatusLine();
				responseCD = status.getStatusCode();
				Log.d("HttpTask", "Response CD:" + responseCD);

				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					try {
						String charset = EntityUtils.getContentCharSet(entity);
						// The response may not declare a charset
						if (charset == null) {
							charset = RESPONSE_ENCODING;
						}
						responseSuccessMsg = inputStreamToString(entity.getContent(), charset);
					} catch (IOException e) {
						// The message keeps the HTTP status read above before responseCD is
						// overwritten, e.g. "Error - 200 ..." followed by status 991.
						responseErrorMsg = "Error - " + responseCD + " " + e.getMessage();
						responseCD = STATUS_EX_ERROR;
						Log.d("HttpTask-Error-catch", responseErrorMsg);
					}
				} else {
					// With no body, responseCD keeps the real HTTP status and the reason phrase
					// becomes the error text.
					responseErrorMsg = "Error - " + responseCD + " " + status.getReasonPhrase();
					Log.d("HttpTask-Error-null", responseErrorMsg);
				}
				return null;
			}
		};
	}

	/**
	 * Each line is re-terminated with "\n", so a body "a\r\nb" comes back as "a\nb\n"; closing the
	 * reader also closes the entity stream.
	 */
	private static String inputStreamToString(InputStream in, String charset) throws IOException {
		BufferedReader bfReader = new BufferedReader(new InputStreamReader(in, charset));
		StringBuilder strBuffer = new StringBuilder();
		String line = null;
		while ((line = bfReader.readLine()) != null) {
			strBuffer.append(line + "\n");
		}
		bfReader.close();
		return strBuffer.toString();
	}

	@Override
	protected Void doInBackground(Void... unused) {

		DefaultHttpClient httpClient;
		// On API level 8 only, the client is built with HTTP/1.1, UTF-8 content charset, http on
		// 80 and https on 443 over a thread-safe connection manager.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			try {
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
				HttpParams httpParams = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
				httpClient = new DefaultHttpClient(ccm, httpParams);

			} catch (Exception e) {
				// Any failure while building that client falls back to a default client so the
				// request still runs.
				httpClient = new DefaultHttpClient();
			}
		} else {
			httpClient = new DefaultHttpClient();
		}

		try {
			URI uri;
			if (user != null && pass != null) {
				// Credentials are set only when both user and pass are non-null, and are offered
				// only to the host and port of the request's URL.
				Uri target = Uri.parse(url);
				httpClient.getCredentialsProvider().setCredentials(new AuthScope(target.getHost(), target.getPort()), new UsernamePasswordCredentials(user, pass));
			}

			// Headers are copied into a fresh map so the interceptor reads a fixed set for this
			// execution.
			final Map<String, String> sendHeaders = new HashMap<String, String>();
			if (additionalHeaders != null && additionalHeaders.size() > 0) {
				sendHeaders.putAll(additionalHeaders);
			}

			if (!TextUtils.isEmpty(userAgent)) {
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
			}

			// GET leaves contentType null, and the requestType check short-circuits before equals;
			// multipart is skipped because MultipartEntity supplies its own Content-Type carrying
			// the boundary.
			if (requestType == POST_TYPE && !contentType.equals(MIME_MULTIPART_FORMDATA)) {
				sendHeaders.put(CONTENT_TYPE, contentType);
			}

			if (sendHeaders.size() > 0) {
				httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
					public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
						Iterator<String> iterator = sendHeaders.keySet().iterator();
						String name = null;
						while (iterator.hasNext()) {
							name = iterator.next();
							// A header already present on the request when the interceptor runs is
							// kept, not overwritten.
							if (!request.containsHeader(name)) {
								request.addHeader(name, sendHeaders.get(name));
							}
						}
					}
				});
			}

			// Each failure path records responseCD and responseErrorMsg, then breaks out of the
			// switch without sending, so onPostExecute still reports it.
			switch (requestType) {
				case POST_TYPE:
					try {
						uri = new URI(url);
					} catch (URISyntaxException e) {
						e.printStackTrace();
						responseCD = STATUS_BAD_REQUEST;
						responseErrorMsg = "Error - " + responseCD + " " + e.getMessage();
						break;
					}
					HttpPost method_p = new HttpPost(uri);
					// A content type that is neither form-encoded nor multipart sends the POST
					// with no body, only the Content-Type header.
					if (contentType.equals(MIME_FORM_ENCODED)) {
						if (params != null && params.size() > 0) {
							try {
								method_p.setEntity(new UrlEncodedFormEntity(params, REQUEST_ENCODING));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								responseCD = STATUS_EX_ERROR;
								responseErrorMsg = "Error - " + e.getMessage();
								break;
							}
						}
					} else if (contentType.equals(MIME_MULTIPART_FORMDATA)) {
						MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
						if (params != null && params.size() > 0) {
							try {
								NameValuePair nvp = null;

								// The part is added in the loop's update clause, after the body
								// has fetched nvp, so each parameter is added once, as a UTF-8
								// text part.
								for (Iterator<NameValuePair> iterator = params.iterator(); iterator.hasNext(); multipartEntity
										.addPart(nvp.getName(), new StringBody(nvp.getValue(), Charset.forName(REQUEST_ENCODING)))) {
									nvp = iterator.next();
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								responseCD = STATUS_EX_ERROR;
								responseErrorMsg = "Error - " + e.getMessage();
								break;
							}
						}
						if (files != null && files.size() > 0) {
							try {
								FileParam fp = null;

								for (Iterator<FileParam> iterator = files.iterator(); iterator.hasNext();) {
									fp = iterator.next();

									// Files with an empty path are skipped; an empty MIME type
									// uses FileBody's default, and a MIME type without charset
									// uses the two-argument form.
									if (TextUtils.isEmpty(fp.filePath)) {
										continue;
									}
									if (TextUtils.isEmpty(fp.mimeType)) {
										multipartEntity.addPart(fp.paramName, new FileBody(new File(fp.filePath)));
										continue;
									}
									if (TextUtils.isEmpty(fp.charSet)) {
										multipartEntity.addPart(fp.paramName, new FileBody(new File(fp.filePath), fp.mimeType));
										continue;
									}
									multipartEntity.addPart(fp.paramName,
											new FileBody(new File(fp.filePath), fp.mimeType, fp.charSet));
								}
							} catch (Exception e) {
								e.printStackTrace();
								responseCD = STATUS_EX_ERROR;
								responseErrorMsg = "Error - " + e.getMessage();
								break;
							}
						}
						method_p.setEntity(multipartEntity);
					}
					execRequest(httpClient, method_p);
					break;
				case GET_TYPE:

					if (params != null && params.size() > 0) {
						String query_string = URLEncodedUtils.format(params, REQUEST_ENCODING);
						if (url.indexOf("?") == -1) {
							url += "?" + query_string;
						} else {
							url += "&" + query_string;
						}
					}

					try {
						uri = new URI(url);
					} catch (URISyntaxException e) {
						e.printStackTrace();
						responseCD = STATUS_BAD_REQUEST;
						responseErrorMsg = "Error - " + responseCD + " " + e.getMessage();
						break;
					}
					HttpGet method_g = new HttpGet(uri);
					execRequest(httpClient, method_g);
					break;
				// Reached when neither setGet nor setPost was called before execute, since
				// requestType starts at 0.
				default:
					responseCD = STATUS_BAD_REQUEST;
					responseErrorMsg = "Error - " + responseCD + " " + "Unknown Request Type";
					break;
			}

		} finally {
			// Runs after execute has returned or a failure path has broken out, releasing the
			// client's connections on every path.
			httpClient.getConnectionManager().shutdown();
		}
		return (null);
	}

	/**
	 * Connectivity is checked first, so an offline device yields 992 without touching the network;
	 * protocol and I/O exceptions both become 991.
	 */
	private void execRequest(HttpClient httpClient, HttpRequestBase method) {
		Log.d("HttpTask", "Start to POST");
		try {
			if (isNetConnected()) {
				httpClient.execute(method, responseHandler);
			} else {
				responseCD = STATUS_NOT_CONNECTED;
				responseErrorMsg = "Error - " + "Not Connected";
			}
		} catch (ClientProtocolException e) {
			responseCD = STATUS_EX_ERROR;
			responseErrorMsg = "Error - " + e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			responseCD = STATUS_EX_ERROR;
			responseErrorMsg = "Error - " + e.getMessage();
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Void unused) {
		onPause();
		if (uiHandler != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("STATUS", responseCD);
			if (responseErrorMsg != null) {
				bundle.putBoolean("SUCCESS", false);
				bundle.putString("RESPONSE", responseErrorMsg);
			} else {
				bundle.putBoolean("SUCCESS", true);
				bundle.putString("RESPONSE", responseSuccessMsg);
			}
			Message message = uiHandler.obtainMessage();
			message.setData(bundle);
			uiHandler.sendMessage(message);
		}
		super.onPostExecute(unused);
	}

	@Override
	protected void onCancelled() {
		// Only the dialog is cleared; no message is sent to the handler on cancellation.
		onPause();
	}

	/**
	 * Counts the device as online only when an active network exists and reports itself connected.
	 */
	private boolean isNetConnected() {
		boolean connected = false;
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nif = connMgr.getActiveNetworkInfo();
		if (nif != null && nif.isConnected()) {
			connected = true;
		} 
		return connected;
	}
}
