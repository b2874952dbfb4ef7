/*
 * Downloads one URI per intent on the IntentService worker thread, writing the HTTP body to a file
 * and reporting progress through a Messenger passed in the intent extras. onHandleIntent builds
 * the client, picks the target file and sends a starting message. It then runs a GET whose
 * anonymous ResponseHandler copies the body and sends progress messages. Each message uses arg1 as
 * the state: 0 for progress with arg2 as a percentage, 1 for completion and -1 for failure. The
 * fields are reset on each intent and shared between onHandleIntent and the handler, which only
 * runs inside that call.
 */
package com.evrofen.lib.net;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evrofen.lib.base.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadIntentService extends IntentService {

	/**
	 * Rebuilt at the start of every intent, so no connection state carries over from one download
	 * to the next.
	 */
	protected DefaultHttpClient httpClient = null;
	protected Uri mDwnUri = null;
	protected String mSavePath = null;
	protected ResponseHandler<Void> responseHandler = null;
	protected String responseErrorMsg = null;
	protected int responseCD = 0;
	/**
	 * Content length reported by the entity; it is -1 when the server sends none, which keeps the
	 * progress percentage at 0.
	 */
	protected long mProgMax;
	

	private Messenger messenger = null;

	public static final String EXTRA_DOWN_MESSENGER = "com.evrofen.lib.net.EXTRA_DOWN_MESSENGER";
	public static final String KEY_SAVE_PATH = "save_path";

	/**
	 * Status recorded when copying the body fails after a response was received; it lies outside
	 * the range of real HTTP status codes.
	 */
	private static final int STATUS_EX_ERROR = 991;
	
	public DownloadIntentService() {
		super("DownloadIntentService");
	}

	public DownloadIntentService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Compares canonical paths so that '..' segments and links are resolved before the check. A
	 * separator is appended to the base, so for base /sdcard the path /sdcard/a.zip passes but
	 * /sdcard2/a.zip does not. Any IOException while resolving counts as outside.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// On API level 8 only, builds a client whose https scheme uses SSLSocketFactory326 over a
		// newly loaded key store; any exception during that setup falls back to a default client.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// Loading with null arguments initializes an empty key store, which KeyStore
				// requires before the store can be used.
				trustStore.load(null, null);

				SSLSocketFactory sf = new SSLSocketFactory326(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				HttpParams httpParams = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));

				ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						httpParams, registry);
				httpClient = new DefaultHttpClient(ccm, httpParams);
			} catch (Exception e) {
				httpClient = new DefaultHttpClient();
			}
		} else {
			httpClient = new DefaultHttpClient();
		}
		
		// Every later send goes to this messenger, so the caller has to put it in the extras.
		messenger = (Messenger) intent.getExtras().get(DownloadIntentService.EXTRA_DOWN_MESSENGER);
        mDwnUri = intent.getData();
        
		// Without a data URI there is nothing to fetch, and the intent ends without sending any
		// message.
		if(mDwnUri == null){
			return;
		}
		
		mSavePath = intent.getStringExtra(KEY_SAVE_PATH);
		final File file;
		if(null != mSavePath){ 
			file = new File(mSavePath);
		} else {
			// With no save path, the file is named after the last URI segment inside external
			// storage; a name that resolves outside that directory ends the intent without any
			// message.
			File baseDir = Environment.getExternalStorageDirectory();
			file = new File(baseDir, mDwnUri.getLastPathSegment());
			if (!isInsideDirectory(baseDir, file)) {
				return;
			}
			// The chosen path is kept in the field; it is set back to null when the request fails
			// with an exception.
			mSavePath = file.getPath();
		}
		
		// Removing an existing file first means a failed or empty response does not leave older
		// content under the same name.
		if(file.exists()){
			file.delete();
		}
		
		// HttpGetメソッドを作成
		HttpGet getMethod = new HttpGet(mDwnUri.toString());
		
		// ResponseHandlder
		responseHandler = new ResponseHandler<Void>() {

			@Override
			public Void handleResponse(final HttpResponse response)
					throws IOException {
				// StatusLineを取得
				StatusLine status = response.getStatusLine();
				// Kept in the field so that error text built later can include it.
				responseCD = status.getStatusCode();
				Log.d("HttpTask", "Response CD:" + responseCD);
				// An error status is a failed download, whatever body it carries.
				if (responseCD >= 300) {
					// HttpResponseException is caught in onHandleIntent, which clears mSavePath,
					// sends arg1 -1 and shuts the client down.
					throw new HttpResponseException(responseCD, status.getReasonPhrase());
				}

				// Download
				HttpEntity entity = response.getEntity();
				if (null != entity) {

					mProgMax = entity.getContentLength();

					BufferedInputStream streamIn = null;
					BufferedOutputStream streamOut = null;

					try {
						streamIn = new BufferedInputStream(entity
								.getContent(), 10 * 1024);
						streamOut = new BufferedOutputStream(
								new FileOutputStream(file, false),
								10 * 1024);
						// The 10 KB buffer matches the stream buffers, and each read of up to that
						// size triggers one progress message.
						byte[] buffer = new byte[10 * 1024];
						long total = 0;
						int size = 0;
						while (true) {
							size = streamIn.read(buffer);
							
							if (-1 == size)
								break;
							
							streamOut.write(buffer, 0, size);
							total += size;
							
							// Example: after 5120 of 20480 bytes, arg2 is 5120*100/20480 = 25; the
							// product is computed as a long before the cast to int.
							Message msg = Message.obtain();
							msg.arg1 = 0;
							// Without a length (-1) the progress stays at 0.
							msg.arg2 = mProgMax > 0 ? (int) (total * 100 / mProgMax) : 0;
							
							try {
								messenger.send(msg);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						{
							
							// Sent once the input reaches its end; the file is only flushed and
							// closed afterwards, in the finally block.
							Message msg = Message.obtain();
							msg.arg1 = 1;
							
							try {
								messenger.send(msg);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						// Copy errors are handled here and do not propagate, so the catches in
						// onHandleIntent don't run and mSavePath keeps its value. The text keeps
						// the received code, for example 'Error - 200 Connection reset', before
						// responseCD becomes 991.
						responseErrorMsg = "Error - " + responseCD + " "
								+ e.getMessage();
						responseCD = STATUS_EX_ERROR;
						
						{
							Message msg = Message.obtain();
							msg.arg1 = -1;
							
							try {
								messenger.send(msg);
							} catch (RemoteException e1) {
								e1.printStackTrace();
							}
						}
						
					} finally {
						// Flushing or closing here can throw IOException itself, which leaves
						// handleResponse and reaches the IOException catch in onHandleIntent.
						if (null != streamOut) {
							streamOut.flush();
							streamOut.close();
						}
						if (null != streamIn) {
							streamIn.close();
						}
						if (null != httpClient)
							httpClient.getConnectionManager().shutdown();
					}
				} else {
					// Entityがないとき
					responseErrorMsg = "Error - " + responseCD + " "
							+ status.getReasonPhrase();
					{
						// A response with no entity is reported as a failure even when its status
						// is 2xx.
						Message msg = Message.obtain();
						msg.arg1 = -1;
						
						try {
							messenger.send(msg);
						} catch (RemoteException e) {
							e.printStackTrace();
						} finally {
							if (null != httpClient)
								httpClient.getConnectionManager().shutdown();
						}
					}
				}

				return null;
			}
		};
		
		{
			// Progress message at 0%, sent before the request so the receiver learns that the
			// download has started.
			Message msg = Message.obtain();
			msg.arg1 = 0;
			msg.arg2 = 0;
			
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		try {
			Log.d("DownloadService", "Execute");

			// Blocks this worker thread until handleResponse returns or throws.
			httpClient.execute(getMethod, responseHandler);

		} catch (HttpResponseException e) {
			// HttpResponseException extends ClientProtocolException, which extends IOException, so
			// these catches must stay in this order to keep their separate handling.
			mSavePath = null;
			{
				Message msg = Message.obtain();
				msg.arg1 = -1;
				
				try {
					messenger.send(msg);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} finally {
					if (null != httpClient)
						httpClient.getConnectionManager().shutdown();
				}
			}
			
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			mSavePath = null;
			{
				Message msg = Message.obtain();
				msg.arg1 = -1;
				
				try {
					messenger.send(msg);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} finally {
					if (null != httpClient)
						httpClient.getConnectionManager().shutdown();
				}
			}
			
			e.printStackTrace();
		} catch (IOException e) {
			mSavePath = null;
			{
				Message msg = Message.obtain();
				msg.arg1 = -1;
				
				try {
					messenger.send(msg);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} finally {
					if (null != httpClient)
						httpClient.getConnectionManager().shutdown();
				}
			}
			
			e.printStackTrace();
		}
	}
}
