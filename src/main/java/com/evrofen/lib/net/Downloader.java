/*
 * Downloads one URL into a given file as an AsyncTask, can show a progress dialog, and reports the
 * outcome to a DownloaderCallbackHandler. onPreExecute shows the dialog and builds the
 * ResponseHandler on the UI thread. doInBackground performs the GET and lets that handler copy the
 * body. onPostExecute dismisses the dialog and posts a Bundle with STATUS, SUCCESS and, on
 * failure, RESPONSE. responseCD and responseErrorMsg are shared across these steps, and a non-null
 * error message is what marks the download as failed.
 */
package com.evrofen.lib.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evrofen.lib.base.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This Class is used to download a file from http.
 * ex) get static resouces in a site. 
 */
public class Downloader extends AsyncTask<Void, Void, Void> {
	/**
	 * Used when the URL cannot be parsed into a URI; in that case no request is sent.
	 */
	private static final int STATUS_BAD_REQUEST = 400;
	/**
	 * Marks failures that produced no usable HTTP status, such as copy errors or protocol errors.
	 */
	private static final int STATUS_EX_ERROR = 991;
	private Activity parentActivity = null;
	private String downloadUrl = null;
	private File saveFile = null;
	private ResponseHandler<Void> responseHandler = null;
	private Handler uiHandler = null;
	private String responseErrorMsg = null;
	private int responseCD = 0;
	private ProgressDialog dialog = null;
	
	private boolean isDialogRequiredFlag = false;
	/**
	 * Guards onStart so that repeated calls don't stack a second dialog; onPause resets it.
	 */
	private boolean isDialogShow = false;
	private String dialogMsg = null;
	
	/**
	 * 
	 * @param activity
	 * The Activity.
	 * @param url
	 * URL of the address for request to download file.
	 * @param file
	 * The File object to save contents.
	 * 
	 */
	public Downloader(Activity activity, String url, File file){
		parentActivity = activity;
		downloadUrl = url;
		saveFile = file;
	}
	
	public void callback(DownloaderCallbackHandler handler){
		uiHandler = handler;
	}
	
	protected boolean isDialogRequired(){
		return isDialogRequiredFlag;
	}
	
	public void setDialogRequired(boolean value,String message){
		isDialogRequiredFlag = value;
		dialogMsg = message;
	}
	
	/**
	 * Public so that an activity can show the dialog again when it resumes; it does nothing unless
	 * setDialogRequired(true, ...) was called.
	 */
	public void onStart(){
		if(!isDialogShow && isDialogRequiredFlag){
			dialog = new ProgressDialog(parentActivity);
			dialog.setMessage(dialogMsg);
			dialog.show();
			isDialogShow = true;
		}
	}
	
	/**
	 * Dismisses and drops the dialog so that it does not outlive a paused activity; a later
	 * onStart creates a new one.
	 */
	public void onPause(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		
		isDialogShow = false;
	}
	
	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		onStart();
		
		// ResponseHandlder
		responseHandler = new ResponseHandler<Void>() {

            @Override
            public Void handleResponse(final HttpResponse response) throws IOException {
                // StatusLineを取得
                StatusLine status = response.getStatusLine();
                // A 2xx status with a body writes the file. Anything else sets responseErrorMsg,
                // which onPostExecute reports as a failure while STATUS still carries the real
                // code, for example 404.
                responseCD = status.getStatusCode();
                Log.d("HttpTask",  "Response CD:" + responseCD);
            
                // Download
                HttpEntity entity = response.getEntity();
                // An error status fails with its reason and saves nothing, whatever body it carries.
                if( entity != null && responseCD < 300 ){
                    	BufferedInputStream  streamIn  = null;
                     	BufferedOutputStream streamOut = null;

                    		try{
                    			streamIn  = new BufferedInputStream( entity.getContent(), 10*1024 );
                    			// Opening with append set to false truncates saveFile, so an
                    			// earlier file is overwritten rather than extended.
                    			streamOut = new BufferedOutputStream( new FileOutputStream( saveFile , false ), 10*1024 );
                    			byte[] buffer = new byte[10*1024];
                    			int size = 0;
                    			while(true){
                    				size = streamIn.read(buffer);
                     				if(-1==size) break;
                     				streamOut.write(buffer,0,size);
                    			}
                    			streamOut.flush();
                    		}catch(IOException e){
                    			// Copy errors stay inside the handler, for example 'Error - 200
                    			// Broken pipe', and the status becomes 991.
                    			responseErrorMsg = "Error - " + responseCD + " " + e.getMessage();
                    			responseCD = STATUS_EX_ERROR;
                    		}finally{
                    			if(streamOut != null) streamOut.close();
                    			if(streamIn != null) streamIn.close();
                    		}
                }else{
                    // Entityがないとき、またはエラーステータスのとき
                	responseErrorMsg = "Error - " + responseCD + " " + status.getReasonPhrase();
                }                
                
                return null;
            }
        };
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... params) {
		// A new client for each run; the finally block shuts its connection manager down on every
		// path, including the early return for a bad URL.
		DefaultHttpClient httpClient = new DefaultHttpClient();
        
        try {
			URI uri = null;
        	try {
				uri = new URI(downloadUrl);
				Log.d("HttpTask", "URL is OK");
			} catch (URISyntaxException e) {
				e.printStackTrace();
				responseCD = STATUS_BAD_REQUEST;
				responseErrorMsg = "Error - " + responseCD + " " + e.getMessage();
				return null;
			}

        	// HttpGetメソッドを作成
            HttpGet getMethod = new HttpGet(uri);
            
            Log.d("Downloader", "Start to Get");
            
            try{
	            // Uses the responseHandler built in onPreExecute, which AsyncTask runs before
	            // doInBackground.
	            httpClient.execute(getMethod,responseHandler);
            
            }catch(ClientProtocolException e){
            	// Replaces whatever status the handler recorded; unlike the handler's error text,
            	// this one leaves out the code.
            	responseCD = STATUS_EX_ERROR;
    			responseErrorMsg = "Error - " + e.getMessage();
    			e.printStackTrace();
            }catch(IOException e){
            	responseCD = STATUS_EX_ERROR;
    			responseErrorMsg = "Error - " + e.getMessage();
    			e.printStackTrace();
            }
        } finally {
        	httpClient.getConnectionManager().shutdown();
        }
        
		return null;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Void result) {
		// Dismisses the dialog first, so it is gone before the callback runs.
		onPause();
		
        if(uiHandler!=null){
        	Bundle bundle = new Bundle();
        	bundle.putInt("STATUS", responseCD);
        	// Success depends only on there being no error message, not on the status code.
        	if(null!=responseErrorMsg){
        		bundle.putBoolean("SUCCESS", false);
        		bundle.putString("RESPONSE", responseErrorMsg);
        	} else {
        		bundle.putBoolean("SUCCESS", true);
        	}
        	
        	// The message is queued on the handler's own looper, so onDone or onFail run there
        	// later rather than during this call.
        	Message message = uiHandler.obtainMessage();
        	message.setData(bundle);
        	uiHandler.sendMessage(message);
        }
		super.onPostExecute(result);
	}

}
