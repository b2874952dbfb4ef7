/*
 * Background loader that prepares an image for sharing. It fetches the image from a URL or a local
 * file and scales it to fit SHORT_PX. It writes the result as JPEG into one fixed file in the save
 * folder, then returns the caller's Bundle with KEY_IMAGE_URI pointing at that file. A null Bundle
 * or empty path yields null, and so does a bitmap that fails to load or a file that cannot be
 * opened.
 */
package com.minenia.picturebbs.android;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evrofen.lib.base.MediaUtils326;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareIntentLoader extends AsyncTaskLoader<Bundle> {

	static final String KEY_IMAGE_PATH = "path"; // local file or network url
	static final String KEY_IMAGE_NET = "net";
	static final String KEY_IMAGE_URI = "uri";
	static final String KEY_SAVE_DIR = "savedir"; // optional, defaults to the external pictures directory.
	static final String KEY_TITLE = "title";
	static final String KEY_TEXT = "text";
	static final String KEY_DIALOG_TITLE = "dialogTitle";
	static final String KEY_LINK = "link";
	
	/**
	 * The same file name is reused, so each share overwrites the previous temporary image.
	 */
	private static final String SHARE_TMP_FILE = "cruise_share.jpg";
	private static final int SHORT_PX = 480;
	
	private Bundle mBundle;

    private String mPath;
    private String mSaveDir;

    private ImageLoader mImageLoader;
    
	public ShareIntentLoader(Context context, Bundle b) {
		super(context);
		
		mBundle = b;
		if(b != null){
			mPath = b.getString(KEY_IMAGE_PATH);
			mSaveDir = b.getString(KEY_SAVE_DIR);
			// The app's own picture folder is looked up only when no folder is given.
			if(mSaveDir == null){
				mSaveDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
			}
			mImageLoader = ImageLoader.getInstance();
		}
	}

	@Override
	public Bundle loadInBackground() {
		String imagePath;
		Bundle bundle = null;
		Bitmap bitmap;
		FileOutputStream output = null;
		
		if(!TextUtils.isEmpty(mPath)){

			imagePath = mSaveDir + File.separator + SHARE_TMP_FILE;

			// Written into the caller's Bundle before the write is attempted; on failure the
			// method returns null instead.
			mBundle.putString(KEY_IMAGE_URI, imagePath);

			// Any path containing "http" goes through the image loader's synchronous network
			// fetch; all others are read from disk.
			if(mPath.indexOf("http") >= 0){
				bitmap = MediaUtils326.fitBitmap(
    					mImageLoader.loadImageSync(mPath), 
    					SHORT_PX, SHORT_PX, 1, false);
			}
			else{
				bitmap = MediaUtils326.fitLoadBitmap(mPath, SHORT_PX, SHORT_PX, 1, false, false);
			}
			
			if(bitmap != null)
			try{
				output = new FileOutputStream(imagePath);
	        	bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
	        	// Set only after compress has run, so a FileNotFoundException leaves the result
	        	// null.
	        	bundle = mBundle;
			}
			catch(FileNotFoundException e){
			}
			finally{
				if(output != null) try {
					output.flush();
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The bitmap is freed once written; the shared file is what leaves this method.
				if(bitmap != null) bitmap.recycle();
			}
		}
		return bundle;
	}
}
