/*
 * Uploads one photo post per intent as a multipart POST to the URL in the intent's data, on the
 * IntentService worker thread. onHandleIntent builds a fresh HTTP client and turns the intent
 * extras into form fields and file parts. It then makes the service foreground, sends the request
 * and parses the JSON reply. Each outcome handled there ends in resultOK or resultERR, which write
 * up_status for the row mDBSharedId, broadcast ACTION_UPLOAD_STATUS, post a result notification
 * and shut the client's connection manager down. While the body is written, the progress listener
 * broadcasts the same action with a value from 0 to 360, so receivers tell progress from the final
 * codes 1000 and -1 by range.
 */
package com.minenia.picturebbs.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.base.MediaUtils326;
import com.evrofen.lib.net.ProgressMultipartEntity;
import com.evrofen.lib.net.SSLSocketFactory326;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CruiseUploadService extends IntentService{
	/**
	 * The string resource id doubles as the notification id of the foreground notification, and
	 * result notifications add the row id to it.
	 */
	private final static int NOTIFICATION_ID = R.string.app_name;
	
	public final static String CONTENT_TYPE = "Content-Type"; 
	public final static String MIME_FORM_ENCODED = "application/x-www-form-urlencoded";
	public final static String MIME_MULTIPART_FORMDATA = "multipart/form-data";  
	public final static String MIME_TEXT_PLAIN = "text/plain";
	public static final String REQUEST_ENCODING = "UTF-8"; 
	public final static String RESPONSE_ENCODING = "UTF-8"; 
	
	
	public static final int 		POST_TYPE 			= 1;				//「通信処理」の「Post form」指定時の値
	public static final int 		GET_TYPE 			= 2;				//「通信処理」の「Get form」指定時の値

	public static final int		STATUS_BAD_REQUEST  = 400;
	/**
	 * 991 and 992 are app codes outside the HTTP range, sent in KEY_ERR_CD in place of a server
	 * status when the request never got one.
	 */
	public static final int		STATUS_EX_ERROR     = 991;                  //その他の通信例外発生
	public static final int		STATUS_NOT_CONNECTED= 992;                  //未接続
	public static final int 	UPLOAD_STATUS_ERROR= -1;                   //アップロードステータスでエラー
	/**
	 * Written to up_status when the socket read times out, while the broadcast for that case still
	 * carries UPLOAD_STATUS_ERROR.
	 */
	public static final int 	UPLOAD_STATUS_TIMEOUT= -9;                 //アップロードステータスでタイムアウト 
	/**
	 * Progress broadcasts stay within 0 to 360, so neither this value nor UPLOAD_STATUS_ERROR can
	 * be taken for progress by a receiver.
	 */
	public static final int     UPLOAD_STATUS_OK = 1000;                  //アップロードステータスで成功
	
	public static final String ACTION_UPLOAD_STATUS = "com.minenia.cruise.android.ACTION_UPLOAD_STATUS";    //UPLOAD完了通知用Intent Filter Action文字列
	public static final String KEY_UPLOAD_ID = "UPLOAD_ID";
	public static final String KEY_UPLOAD_STATUS = "UPLOAD_STATUS";
	static final String KEY_TOKEN="TOKEN";
	static final String KEY_CHIP_ID="CHIP_ID";
	static final String KEY_ERR_MSG="ERRMSG";
	static final String KEY_ERR_CD="ERRCD";
	
	/**
	 * Built anew for each intent because resultOK and resultERR shut its connection manager down
	 * at the end of every upload.
	 */
	protected DefaultHttpClient httpClient = null;                              //ＨＴＴＰクライアント
	protected Uri mUploadUri = null;                                            //ＵＲＬ
	private String userAgent = null;                                            //ＵＳＥＲ－ＡＧＥＮＴ
	private List<NameValuePair> params = null;                                  //入力パラメータ
	
	/**
	 * Row id of the local upload record; it keys the up_status update, every broadcast and the
	 * result notification id.
	 */
	private long mDBSharedId = 0;
	private String mOrgPath = null;
	private String mSmallPath = null;
	private String mMediumPath= null;
	private String mMineniaId = null;
	private int    mThemeId = 0;
	/**
	 * Sent as a form field, then replaced by the token from a parsed JSON reply before it is
	 * handed to resultOK or resultERR.
	 */
	private String mToken = null;
	private long   mSendDate = 0;           //メモリーオリジナル　チップレコードのcreate_date
	private long   mMarkDate = 0;           //カメラのチップレコードの場合は、撮影日時
	private double mLatitude = 0;           //チップの位置情報
	private double mLongitude = 0;          //チップの位置情報
    private long   mCruiseChipId = 0;
    private long   mMyChipId = 0;
	
	private String responseErrorMsg = null;                                     //応答エラーメッセージ
	private String responseSuccessMsg = null;                                   //応答成功メッセージ
	/**
	 * Holds either the server's HTTP status or one of the STATUS_ constants; the timeout path does
	 * not set it, so there it keeps the 0 set at the start.
	 */
	private int    responseCD = 0;                                              //応答ＨＴＴＰステータスコード
	/**
	 * Whole multipart body length, read once all parts are added; the progress listener divides
	 * the sent byte count by it.
	 */
	private long   mFileSize;

	public CruiseUploadService(String name) {
		super(name);
	}
	/**
	 * CONSTRUCTOR
	 */
	public CruiseUploadService() {
		this("CruiseUploadService");
	}

	@Override
	public void onCreate(){
		super.onCreate();
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }

	/**
	 * IntentService calls this on its worker thread for one intent at a time, so the instance
	 * fields can hold a single upload's state without locking.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("UP-SERVICE", "START");
		// Each upload reports its own error, not one left from an earlier intent.
		responseCD = 0;
		responseErrorMsg = null;
		//ＳＳＬＰの初期化とＨＴＴＰクライアントの生成
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO){
			try{
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				SSLSocketFactory sf = new SSLSocketFactory326(trustStore);         //対象バージョン8のみ
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				HttpParams httpParams = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
				httpClient = new DefaultHttpClient(ccm, httpParams);		
			}catch (Exception e) {
				// If any step of that setup throws, a default client is used instead, so the
				// upload still proceeds.
				httpClient = new DefaultHttpClient();
			}
		}else{
			httpClient = new DefaultHttpClient();
		}
		//ＩＮＴＥＮＴ より POST要求情報を取得
		mUploadUri = intent.getData();
		// With no data URI the upload fails at once with code 400, and none of the extras are
		// read.
		if (mUploadUri == null){
			//ＵＲＬ情報無し
			responseCD = STATUS_BAD_REQUEST;
			responseErrorMsg="Error - " + String.valueOf(responseCD)+ " URL is NULL";
			resultERR(mToken, false);
		}else{
			//ＨＴＴＰ要求時に渡せる値をセットする
			mDBSharedId = intent.getLongExtra("db_shared_id", 0);
			mOrgPath  = intent.getStringExtra("photo");                 //ORG PATH
			mSmallPath = intent.getStringExtra("db_small_path");        //Small PATH
			mMediumPath= intent.getStringExtra("db_mideum_path");       //Medium PATH
			userAgent  = intent.getStringExtra("user_agent");
			mMineniaId = intent.getStringExtra("minenia_id");
			mThemeId   = intent.getIntExtra("theme_id", 0);
			mToken     = intent.getStringExtra("token");
			mSendDate  = intent.getLongExtra("create_date", 0);    //メモリーオリジナル　チップレコードのcreate_date
			String value = null;
			int iValue = 0;
			
			//Post params (valueが無い場合はstringを送らない
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("minenia_id",mMineniaId));
			params.add(new BasicNameValuePair("theme_id",   String.valueOf(mThemeId)));
			params.add(new BasicNameValuePair("token",mToken));
			value = intent.getStringExtra("look_minenia_id");
			if(value!=null)	params.add(new BasicNameValuePair("look_minenia_id", value));
			iValue = intent.getIntExtra("book_id", 0);
			if (iValue>0)	params.add(new BasicNameValuePair("book_id", String.valueOf(iValue)));
			
			value = intent.getStringExtra("chip_type");
			if (value!=null)	params.add(new BasicNameValuePair("chip_type", value));
			// share_type is always sent, falling back to CruiseConfig.SHARE_TYPE when the extra is
			// absent.
			iValue = intent.getIntExtra("share_type", CruiseConfig.SHARE_TYPE);
			params.add(new BasicNameValuePair("share_type", String.valueOf(iValue)));
			
			value = intent.getStringExtra("detail");
			if (value!=null)	params.add(new BasicNameValuePair("detail", value));
			mMarkDate = intent.getLongExtra("memory_date", 0);
			if (mMarkDate!=0)	params.add(new BasicNameValuePair("memory_date", FormatUtils326.stringDateUTC(mMarkDate)));
			// The defaults -100 and -200 lie outside the valid ranges, so a missing latitude or
			// longitude is left out; each coordinate is checked on its own.
			mLatitude = intent.getDoubleExtra("latitude", -100);
			if (mLatitude >=-90 && mLatitude <= 90){
				params.add(new BasicNameValuePair("latitude", String.valueOf(mLatitude)));
			}
			mLongitude= intent.getDoubleExtra("longitude", -200);
			if (mLongitude >=-180 && mLongitude <= 180){
				params.add(new BasicNameValuePair("longitude", String.valueOf(mLongitude)));
			}
			// The default -1 keeps accuracy out when the extra is absent, while 0 and above are
			// sent.
			float ffValue = intent.getFloatExtra("accuracy", -1);
			if (ffValue >= 0)	params.add(new BasicNameValuePair("accuracy", String.valueOf(ffValue)));
			value = intent.getStringExtra("time_diff");
			if (value!=null)	params.add(new BasicNameValuePair("time_diff", value));
			value = intent.getStringExtra("thumbnail1_kind");
			if (value!=null)	params.add(new BasicNameValuePair("thumbnail1_kind", value));
			value = intent.getStringExtra("thumbnail2_kind");
			if (value!=null)	params.add(new BasicNameValuePair("thumbnail2_kind",value));
			StringBuilder strbuilder = new StringBuilder();
			// title carries a small JSON object built by hand; row id 42 and create_date 1500 give
			// {"SHARE_ID":42,"SEND_DATA":1500}.
			strbuilder.append("{\"").append("SHARE_ID").append("\":")
			.append(String.valueOf(mDBSharedId)).append(",\"")
			.append("SEND_DATA").append("\":")
			.append(String.valueOf(mSendDate)).append("}");
			params.add(new BasicNameValuePair("title", strbuilder.toString()));
			if (!TextUtils.isEmpty(userAgent)){
				httpClient.getParams().setParameter("http.useragent", userAgent);
			}
			final Map<String,String> sendHeaders = new HashMap<String,String>(); 
			sendHeaders.put(CONTENT_TYPE,MIME_MULTIPART_FORMDATA);
			// Registered on this intent's new client, it sets Content-Type to multipart/form-data
			// only on requests that do not already carry that header.
			httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
	            public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
	                // Prevent multiple headers from being applied. 
	                for(String key : sendHeaders.keySet()) {
	                    if(! request.containsHeader(key)) {
	                        request.addHeader(key, sendHeaders.get(key));
	                    }
	                }
	            }
	        });
			Log.d("UP-SERVICE", "SETUP-1");
			URI uri = null;
			try{
				// URI.create throws IllegalArgumentException on a malformed string, which ends the
				// upload with code 400 and the exception's message.
				uri = URI.create(mUploadUri.toString());
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
				responseCD = STATUS_BAD_REQUEST;
				responseErrorMsg="Error - " + String.valueOf(responseCD) +" " + e.getMessage();
				resultERR(mToken, false);
				return;
			}
			Log.d("UP-SERVICE", "SETUP-2");
			HttpPost post = new HttpPost(uri);
			// 15000 ms is the socket read timeout for this request only; when it expires, execute
			// throws SocketTimeoutException, which is handled below as a timeout.
			int timeoutSocket = 15000;
			HttpParams httpParameters = post.getParams();
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			ProgressMultipartEntity multipartEntity
			= new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, 
					new ProgressMultipartEntity.ProgressListener() {
			           // Called as body bytes are written, with num the running total; for a
			           // 2,000,000-byte body, num 500,000 gives 360 × 500,000 / 2,000,000 = 90.
			           // The 360L keeps the product in long arithmetic.
			           public void transferred(long num) {
			        	   // 送信済みバイト数を角度(0-360)に換算
			        	   int currentProgress = (int) (360L * num / mFileSize);
			        	   //通知
			        	   Intent intent = new Intent();
			              //　アップロード進捗をブロードキャストするIntent情報
			              intent.setAction(ACTION_UPLOAD_STATUS);
			              //　Activity側へデータを送る場合に追加（必須ではない）
			              intent.putExtra(KEY_UPLOAD_ID,mDBSharedId);
			              intent.putExtra(KEY_UPLOAD_STATUS,currentProgress);
			              sendBroadcast(intent);
			        	   
			           }
			        });
			// Each form field becomes a UTF-8 StringBody, added ahead of the file parts.
			if (params!=null && params.size()>0){
				try {
					for (NameValuePair nvp : params){
						StringBody sb = new StringBody(nvp.getValue(), Charset.forName(REQUEST_ENCODING));
						multipartEntity.addPart(nvp.getName(),sb);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					responseCD = STATUS_EX_ERROR;
					responseErrorMsg="Error - " + e.getMessage();
					resultERR(mToken, false);
					return;
				}
			}
			Log.d("UP mOrgPath:", mOrgPath);
			Log.d("UP-SERVICE", "SETUP-4 Cruise");
			try {
				// Each non-null path becomes a part named photo, thumbnail1 or thumbnail2; when
				// MediaUtils326 gives no MIME type, the FileBody is built without one.
				if (mOrgPath!=null){
					String mime=MediaUtils326.getMimeType(mOrgPath);
					if (TextUtils.isEmpty(mime)){
						multipartEntity.addPart("photo", new FileBody(new File(mOrgPath)));
					}else{
						multipartEntity.addPart("photo", new FileBody(new File(mOrgPath),mime));
					}
				}
				if (mSmallPath!=null){
					String mime=MediaUtils326.getMimeType(mSmallPath);
					if (TextUtils.isEmpty(mime)){
						multipartEntity.addPart("thumbnail1",new FileBody(new File(mSmallPath)));
					}else{
						multipartEntity.addPart("thumbnail1", new FileBody(new File(mSmallPath),mime)); 
					}
				}
				if (mMediumPath!=null){
					String mime=MediaUtils326.getMimeType(mMediumPath);
					if (TextUtils.isEmpty(mime)){
						multipartEntity.addPart("thumbnail2", new FileBody(new File(mMediumPath)));
					}else{
						multipartEntity.addPart("thumbnail2", new FileBody(new File(mMediumPath),mime));
					}
				}
				// Read after all parts are added, so the length covers the files too; any
				// exception while adding parts ends the upload with code 991.
				mFileSize = multipartEntity.getContentLength();
			} catch (Exception e) {
				e.printStackTrace();
				responseCD = STATUS_EX_ERROR;
				responseErrorMsg="Error - " + e.getMessage();
				resultERR(mToken, false);
				return;
			}
			Log.d("UP-SERVICE", "SETUP-5");
			Log.d("UP-SERVICE", "SETUP-6");
			// エンティティをセット
			post.setEntity(multipartEntity);
			try {
				// With no active connected network the upload fails with code 992 before anything
				// is sent or shown in the foreground.
				if (isNetConnected()){
					// The foreground notification starts just before execute, so the service runs
					// in the foreground while the body is sent.
					notifyStart();
					//ＨＴＴＰ要求送信
					HttpResponse response = httpClient.execute(post);
					responseCD = response.getStatusLine().getStatusCode();
					Log.d("HttpTask","Response CD:"+responseCD);
					// Only status 200 leads to reading the body; any other status fails the upload
					// with the status in the message.
					if (responseCD==HttpStatus.SC_OK){
						HttpEntity entity = response.getEntity();
						if (entity!=null){
							try {
								String charset = EntityUtils.getContentCharSet(entity);
								// A content type that names no charset is read as UTF-8.
								if (charset == null) {
									charset = HTTP.UTF_8;
								}
								// The whole body is read into a string before JSON parsing, using
								// the charset chosen above.
								responseSuccessMsg = inputStreamToString(entity.getContent(), charset);
								//JSON解析
								try {
									JSONObject jsonObj = new JSONObject(responseSuccessMsg);
									// トークンはログに出さない
									JSONObject logObj = new JSONObject(responseSuccessMsg);
									logObj.remove("token");
									Log.d("UPload-API",logObj.toString(4));
									//TOKEN回収
									mToken = JSONUtils326.getString(jsonObj, "token");
									mCruiseChipId = JSONUtils326.getLong(jsonObj, "chip_id");
									mMyChipId = JSONUtils326.getLong(jsonObj, "my_chip_id");
									// A server chip_id above 0 marks success; otherwise the upload
									// fails, still passing on the token just read.
									if (mCruiseChipId>0){
										resultOK(mCruiseChipId, mMyChipId, mToken);
									}else{
										resultERR(mToken, false);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									resultERR(mToken, false);
								}
							} catch (IOException e) {
								e.printStackTrace();
								resultERR(mToken, false);
							}
						}else{
							//Error
							resultERR(mToken, false);
						}
					}else{
						//サーバからエラーステータスが戻ってきた場合
						responseErrorMsg = "Error - Status:" + String.valueOf(responseCD);
						resultERR(mToken, false);
					}
					// Removes the foreground notification after resultOK or resultERR has run;
					// their result notification uses a different id and stays.
					stopForeground(true);	//通知停止
					
				}else{
					//通信不可状態と判定された場合
					responseCD = STATUS_NOT_CONNECTED;
					responseErrorMsg = "Error - Not Connected";
					resultERR(mToken, false);
				}
			} catch (SocketTimeoutException e) {
				//通信期限切れ
				responseErrorMsg = "Error - "+e.getMessage();
				// The timeout flag makes resultERR store UPLOAD_STATUS_TIMEOUT in the row instead
				// of UPLOAD_STATUS_ERROR.
				resultERR(mToken, true);
			}catch (ClientProtocolException e) {
				// ClientProtocolException is a subclass of IOException, so it has to be caught
				// before the general IOException; both map to code 991.
				responseCD = STATUS_EX_ERROR;
				responseErrorMsg = "Error - "+e.getMessage();
				resultERR(mToken, false);
				e.printStackTrace();
			} catch (IOException e) {
				responseCD = STATUS_EX_ERROR;
				responseErrorMsg = "Error - "+e.getMessage();
				resultERR(mToken, false);
				e.printStackTrace();
			}
			Log.d("UP-SERVICE", "CALLED");
		}
	}
	
	/**
	 * 正常終了時の処理
	 */
	private void resultOK(long pCruiseChipId, long pMyChipId, String pToken){
		// Marks the row done, storing the server's chip_id in link_chip_id and the returned
		// my_chip_id in chip_id.
		ContentValues values = new ContentValues();
		values.put("link_chip_id", pCruiseChipId);
		values.put("chip_id", pMyChipId);
		values.put("up_status", SharedData.UPSTATUS_DONE); 		
		Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, mDBSharedId);
		getContentResolver().update(uri, values, null, null);
		//通知
  	   Intent intent = new Intent();
        //　Serviceによる通信が完了した場合にブロードキャストするIntent情報
        intent.setAction(ACTION_UPLOAD_STATUS);
        //　Activity側へデータを送る場合に追加（必須ではない）
        intent.putExtra(KEY_UPLOAD_ID,mDBSharedId);
        // The final status, chip id and token let a receiver pick up the server's result for row
        // KEY_UPLOAD_ID.
        intent.putExtra(KEY_UPLOAD_STATUS,UPLOAD_STATUS_OK);
        intent.putExtra(KEY_CHIP_ID, pCruiseChipId);
        intent.putExtra(KEY_TOKEN, pToken);
        sendBroadcast(intent);
        notifyUp(getString(R.string.notify_text_uploaded));
		// Shutting down the connection manager releases the client's connections once the upload
		// ends; the next intent builds a new client.
		if (httpClient != null){
			httpClient.getConnectionManager().shutdown();
		}		
	}
	/**
	 * エラー終了時の処理
	 */
	private void resultERR(String pToken, boolean pTimeExpired){
		// Records the failure in the same row that resultOK would mark done, then reports it by
		// broadcast and notification.
		Uri uri = ContentUris.withAppendedId(SharedData.CONTENT_URI, mDBSharedId);
		ContentValues values = new ContentValues();
		if (pTimeExpired){
			values.put("up_status", UPLOAD_STATUS_TIMEOUT);  //アップロード中の中断の場合、要再アップロード
		}else{
			values.put("up_status", UPLOAD_STATUS_ERROR);
		}
		getContentResolver().update(uri, values, null, null);
		//通知
  	   Intent intent = new Intent();
        //　Serviceによる通信が完了した場合にブロードキャストするIntent情報
        intent.setAction(ACTION_UPLOAD_STATUS);
        //　Activity側へデータを送る場合に追加（必須ではない）
        intent.putExtra(KEY_UPLOAD_ID,mDBSharedId);
        intent.putExtra(KEY_UPLOAD_STATUS,UPLOAD_STATUS_ERROR);
        intent.putExtra(KEY_TOKEN, pToken);
        // The error code and message ride along; the message is null on paths that set none, such
        // as a reply that is not valid JSON.
        intent.putExtra(KEY_ERR_CD, responseCD);
        intent.putExtra(KEY_ERR_MSG, responseErrorMsg);
        sendBroadcast(intent);
        notifyUp(getString(R.string.notify_text_upload_fail));
		if (httpClient != null){
			httpClient.getConnectionManager().shutdown();
		}		
	}
	/**
	 * InputStreamを文字列に変換する
	 * @throws IOException
	 */
	private static String inputStreamToString(InputStream iStream, String charset) throws IOException{
        //InputStreamオブジェクトを読み込み用にバッファリング
        BufferedReader bfReader = new BufferedReader(new InputStreamReader(iStream,charset));
        //文字列結合のためにStringBuilderを宣言する。
        StringBuilder strBuffer = new StringBuilder();
        //bfReader.readLine()がnullになるまで実行する。
        while (true) {
            // Each line gets "\n" appended, so CRLF endings become LF and a non-empty result ends
            // with a newline; "a\r\nb" yields "a\nb\n".
            String line = bfReader.readLine();
            if(line == null){
                break;
            }
            //StringBuilder objStr に bfReader.readLine()の値を追加する。
            strBuffer.append(line + "\n");
        }
        //InputStream、及びBufferedReaderをクローズ 
        bfReader.close();
        //strBuffer.toString()は、InputStreamの文字列を変換されたものを保持
        return strBuffer.toString();
    }
	/**
	 * ネットワークに接続されているかチェックする
	 */
	private boolean isNetConnected(){
		// Returns true only when an active network exists and reports itself connected; no active
		// network gives false.
		boolean rtn = false;
		// 接続状態のチェック
		ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);  
		NetworkInfo nif = connMgr.getActiveNetworkInfo();  
		if(nif != null){
			if (nif.isConnected()){
				rtn = true;
			}
		}
		return rtn;
	}
	
	/**
	 * アップロード中の通知を出してフォアグラウンド化する
	 */
	private void notifyStart(){
		// Builds the in-progress notification that startForeground shows under NOTIFICATION_ID for
		// as long as the request runs.
		NotificationCompat.Builder nfBuilder = new NotificationCompat.Builder(getApplicationContext()); 
		nfBuilder.setContentTitle(getString(R.string.app_name));
		nfBuilder.setSmallIcon(R.drawable.ic_notify_small);
		nfBuilder.setContentText(getString(R.string.notify_text_uploading));  
		nfBuilder.setTicker(getString(R.string.notify_ticker_upload));
		nfBuilder.setAutoCancel(true);    //自動消去         
		if (mSmallPath!=null){
			// The small thumbnail file is decoded for the large icon; a file that fails to decode
			// leaves the notification without one.
			Bitmap bmp = BitmapFactory.decodeFile(mSmallPath);
			if (bmp!=null){
				nfBuilder.setLargeIcon(bmp);
			}
		}
		Intent intent = new Intent();
		// The PendingIntent wraps an empty Intent with request code 0 and FLAG_UPDATE_CURRENT.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,PendingIntent.FLAG_UPDATE_CURRENT); 
		nfBuilder.setContentIntent(contentIntent);
		Notification nf = nfBuilder.build();
		//通知開始		
		startForeground(NOTIFICATION_ID, nf);
	}
	
	/**
	 * UPLOAD結果通知を出す（成功・失敗）
	 * @param pMessage
	 */
	private void notifyUp(String pMessage){
		// Posts through NotificationManager rather than startForeground, so this notification is
		// not tied to the service's foreground state.
		NotificationManager nfManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);        
		NotificationCompat.Builder nfBuilder = new NotificationCompat.Builder(getApplicationContext()); 
		nfBuilder.setContentTitle(getString(R.string.app_name));
		nfBuilder.setSmallIcon(R.drawable.ic_notify_small);
		nfBuilder.setContentText(pMessage);  
		nfBuilder.setTicker(pMessage);
		nfBuilder.setAutoCancel(true);    //自動消去         
		if (mSmallPath!=null){
			Bitmap bmp = BitmapFactory.decodeFile(mSmallPath);
			if (bmp!=null){
				nfBuilder.setLargeIcon(bmp);
			}
		}
		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,PendingIntent.FLAG_UPDATE_CURRENT); 
		nfBuilder.setContentIntent(contentIntent);
		// The notification id is NOTIFICATION_ID plus the upload's row id truncated to int. Each
		// upload, failed ones included, therefore leaves its own result notification, apart from
		// the foreground one that stopForeground removes.
		Notification nf = nfBuilder.build();
		//通知実行
		nfManager.notify((int) (NOTIFICATION_ID + mDBSharedId), nf);
		
	}
}
