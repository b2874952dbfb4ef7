/*
 * Loads one MediaStore image thumbnail off the calling thread, rotates it by the given
 * orientation, and hands it to a shared Handler that sets it on the ImageView. The view's tag must
 * hold the image id as a Long. Both run and handleMessage compare that tag with the id and drop
 * the work if the view has been reused for another image.
 */
package com.minenia.picturebbs.android;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ImageView;

public class SetThumbnailThred implements Runnable {

	class ThumbnailItem
	{
		ImageView iv;
		Bitmap bmp;
		long id;
	}
	ContentResolver mCr;
	ThumbnailItem mItem;
	int mOrientation;
	int mKind;

	public SetThumbnailThred(ContentResolver cr,  long id, int orientation, int kind, ImageView v) {
		mCr = cr;
		mOrientation = orientation;
		mKind = kind;
		mItem = new ThumbnailItem();
		mItem.iv = v;
		mItem.id = id;
	}
	/**
	 * Created once per class load, it delivers to the Looper of the thread that first loads the
	 * class.
	 */
	static Handler handler = new Handler() 
	{
	    public void handleMessage(Message msg) 
	    {
	  		ThumbnailItem item = (ThumbnailItem)msg.obj;
	  		// Skips views whose tag has changed since the load was queued.
	  		if(((Long)item.iv.getTag()).longValue() != item.id) return;
	  		
			item.iv.setImageBitmap(item.bmp);
	 	}
	};

	public void run(){
	  		if(((Long)mItem.iv.getTag()).longValue() != mItem.id) return;
		mItem.bmp = MediaStore.Images.Thumbnails.getThumbnail(mCr, mItem.id, mKind, null);

		// Rotation builds a new bitmap; a null thumbnail is passed on unchanged and is set on the
		// view as null.
		if (mOrientation != 0){
			Matrix matrix = new Matrix();     
			matrix.postRotate(mOrientation);
			
			if(mItem.bmp != null){
				mItem.bmp = Bitmap.createBitmap(mItem.bmp, 0, 0, mItem.bmp.getWidth(), mItem.bmp.getHeight(), 
				    matrix, false);
			}
		}
		Message msg = new Message();
		msg.obj = mItem;
		handler.sendMessage(msg);
	}

}
