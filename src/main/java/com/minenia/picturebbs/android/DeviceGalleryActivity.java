/*
 * Shows the device-gallery grid fragment in the base layer and ends itself when the action bar
 * home button is pressed.
 */
package com.minenia.picturebbs.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * 端末の写真を共有するアクティビティ<br>
 * フラグメント内で単一選択共有と複数選択共有を使い分ける
 */
public class DeviceGalleryActivity extends Activity {
	/**
	 * The grid is registered under this tag so it can be looked up again after the activity is
	 * recreated.
	 */
	static final String TAG_DEVICE_GALLERY = "DEVICE_GALLERY";	//フラグメントタグ
	static final String KEY_TYPE = "type";
	static final int TYPE_SINGLE = 1;
	static final int TYPE_MANY = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_gallery);
		getActionBar().setHomeButtonEnabled(true);	//ホームButton

		FragmentManager manager = getFragmentManager();
		DeviceGalleryGridFragment dgGrid = (DeviceGalleryGridFragment)manager.findFragmentByTag(TAG_DEVICE_GALLERY);
		// After a configuration change the framework restores the fragment under its tag, so a new
		// grid is added only when none exists. Otherwise a second grid would be stacked over the
		// restored one.
		if(dgGrid==null){
			dgGrid = DeviceGalleryGridFragment.newInstance();
			FragmentTransaction ft = manager.beginTransaction();
			ft.replace(R.id.baselayer, dgGrid, TAG_DEVICE_GALLERY);
			ft.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // Home simply ends this activity and returns to the screen that started it.
	        finish();
	        break;

	    default:
	        result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
}
