/*
 * Feeds the picture pager from a cursor, one page per row. getItem turns a row into a new
 * PictureViewCruiseFragment and adds the adapter's last-update threshold. A position-keyed map
 * holds the pages that currently exist: getItem and instantiateItem fill it and destroyItem
 * empties it, so getFragment can reach a page that is built. A row with no medium image path makes
 * the listener fetch chip info for it. swapCursor replaces the data and refreshes only when the
 * cursor object changes.
 */
package com.minenia.picturebbs.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

public class PictureViewCruisePageAdapter extends FragmentStatePagerAdapter {

	public static interface CruisePageAdapterListener {
		public void onRequestChipInfo(long id, long chipId, int position);
    }
	
	private Cursor cursor;
	static int POS_INI = 0;
	static String KEY_POS = "POS";
	
	private CruisePageAdapterListener mListener;
	private SparseArray<Fragment> mFragmentMap;
	private long mLastUpdate;

    public PictureViewCruisePageAdapter(FragmentManager fm,
                                        CruisePageAdapterListener listener, long lastupdate) {
		super(fm);
		mListener = listener;
		mFragmentMap = new SparseArray<Fragment>();
		mLastUpdate = lastupdate;
	}
	
    @Override
	public Fragment getItem(int position) {
    	
    	Fragment fg = null;

   	  	// A null cursor or a position outside the rows gives a null fragment and sends no request.
   	  	if (cursor != null && 0 <= position && position < cursor.getCount()) {

	   	  	// Moves the cursor returned by getCursor, so other readers of it see the new position.
	   	  	cursor.moveToPosition(position);
		
		    //Cursor(_id,						//0 _id
            //	cruise_chip_id,   	    	//1
            //	mark_date,        	    	//2
            //	net_img_thumbnail,        	//3
            //	net_img_medium,           	//4
            //	net_img_src,               	//5
            //	latitude,					//6
            //	longitude,                 	//7
            //	comment,                	//8
            //	view_count,               	//9
            //	suteki_count,               //10
            //	suteki_myid,               	//11
            //	create_date,                //12
            //	up_date,                	//13
            //	star,                       //14
            //  address,                   	//15
            //  shareuser)                  //16

    	  	long dbId = cursor.getLong(0);
		    long cruiseChipId = cursor.getLong(1);
		    
		    double lat = cursor.getDouble(6);
			double lng = cursor.getDouble(7);
		    
		    String netM = cursor.getString(4);
		    
		    // Column 3 is stored under the small-path key.
		    fg = PictureViewCruiseFragment.newInstance(
		    			dbId,
					    cruiseChipId,	//chip_id
					    cursor.getLong(2), //markDate,
					    cursor.getString(3), //thumnail
					    netM, //net-path-medium
					    cursor.getString(5), //net-path-src
					    lat,	//latitude
					    lng,//longitude
					    cursor.getString(8), //comment
					    cursor.getLong(9), //viewCount
					    cursor.getInt(10), //sutekiCount
					    cursor.getLong(11), //sutekiMyId
					    cursor.getLong(12), //createDate
					    cursor.getLong(13), //upDate
					    mLastUpdate, //lastUpdate
					    cursor.getInt(14), //star
					    cursor.getString(15),
					    cursor.getString(16));//shareUserId
        	
			mFragmentMap.put(position, fg);

			// callback listener
			if (TextUtils.isEmpty(netM)) {
				if (mListener != null) {
					mListener.onRequestChipInfo(dbId, cruiseChipId, position);
				}
			}
   	  	}
    	return fg;
	}

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Removed after the superclass drops the page, so getFragment returns null for a page that
        // is no longer built.
        mFragmentMap.remove(position);
    }

	@Override
	public int getCount() {
		// A null cursor means no pages.
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
        // The superclass can return an existing page without calling getItem, so the page is
        // recorded here as well.
        Object obj = super.instantiateItem(container, position);
        if (obj instanceof Fragment) {
	        mFragmentMap.put(position, (Fragment) obj);
        }
        return obj;
    }

	/**
	 * return the fragment at the given position.
     */
    public Fragment getFragment(int position) {
        return mFragmentMap.get(position);
	}
    
    public void swapCursor(Cursor cursor) {
    	// The same cursor is ignored. A different one, including null, replaces it and refreshes
    	// the pager; closing the old cursor is left to the caller.
    	if (this.cursor != cursor) {
    	    this.cursor = cursor;
		    notifyDataSetChanged();
        }
	}
    
    public Cursor getCursor() {
    	return cursor;
    }

}
