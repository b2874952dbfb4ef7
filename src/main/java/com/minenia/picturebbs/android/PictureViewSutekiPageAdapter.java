/*
 * Feeds liked-picture pages to a ViewPager from a database cursor, building one
 * PictureViewSutekiFragment per row. getItem reads fixed column indexes and passes the shared
 * mLastUpdate to every page; if a row has no medium image path it asks the listener to fetch chip
 * data. A SparseArray keeps the live fragment for each position so callers can reach it through
 * getFragment, and swapCursor replaces the data and refreshes the pager.
 */
package com.minenia.picturebbs.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

public class PictureViewSutekiPageAdapter extends FragmentStatePagerAdapter{
	

	private Cursor cursor;
	/**
	 * Given once in the constructor and passed to every page for its "new" label.
	 */
	private long mLastUpdate;
	
	//受け渡し用key
	static int POS_INI = 0;
	static String KEY_POS="POS";
	
	private SutekiPageAdapterListener mListener;
	
	/**
	 * Filled in both getItem and instantiateItem, because instantiateItem can return a fragment
	 * restored from saved state without calling getItem; destroyItem removes it.
	 */
	private SparseArray<Fragment> mFragmentMap;

	public PictureViewSutekiPageAdapter(FragmentManager fm,SutekiPageAdapterListener listener,
			long lastupdate) {
		super(fm);
		mListener=listener;
		mFragmentMap=new SparseArray<Fragment>();
		mLastUpdate=lastupdate;
	}

	@Override
	public Fragment getItem(int position) {

		PictureViewSutekiFragment fg=null;
		// Returns null when there is no cursor or the position is outside it.
		if (cursor != null
				&& position >= 0 && position < cursor.getCount()) {
			cursor.moveToPosition(position);
	        // Column order is fixed: 0 id, 1 chip id, 2 mark date, 3 to 5 image paths, 6 and 7
	        // latitude and longitude, 8 comment, 9 views, 10 like count, 11 own like id, 12 create
	        // date, 13 update date, 14 star, 15 address.
	        long dbId = cursor.getLong(0);
	        long cruiseChipId = cursor.getLong(1);
	        double lat=cursor.getDouble(6);
	        double lng=cursor.getDouble(7);
	        String netM=cursor.getString(4);
			fg=PictureViewSutekiFragment.newInstance(dbId,cruiseChipId,cursor.getLong(2),
					cursor.getString(3),netM,cursor.getString(5),
					lat,lng,cursor.getString(8),cursor.getLong(9),cursor.getInt(10),cursor.getLong(11),
					cursor.getLong(12),cursor.getLong(13),mLastUpdate,cursor.getInt(14),cursor.getString(15));
			mFragmentMap.put(position, fg);
			
			//medimumNetImageがnullの場合はサーバにチップ情報をリクエストする
			if(TextUtils.isEmpty(netM) && mListener!=null){
				// Passes both ids and the position so the listener can find the page again when
				// the data arrives.
				mListener.onRequestChipInfo(dbId, cruiseChipId,position);
			}
		}
		return fg;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object){
		super.destroyItem(container,position,object);
		mFragmentMap.remove(position);
	}
	
	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position){
		Object obj=super.instantiateItem(container, position);
		if(obj instanceof Fragment){
			mFragmentMap.put(position, (Fragment)obj);
		}
		return obj;
	}
	
	public Fragment getFragment(int position){
		return mFragmentMap.get(position);
	}
	
	public void swapCursor(Cursor cursor){
		// Only a different cursor object refreshes the pager; the old cursor is just dropped here.
		if(this.cursor!=cursor){
			this.cursor=cursor;
			notifyDataSetChanged();
		}
	}
	
	public Cursor getCursor(){
		return cursor;
	}
	
	/**
	 * Called when a page has no medium image path.
	 */
	public interface SutekiPageAdapterListener{
		public void onRequestChipInfo(long chipDbId,long chipId,int pos);
	}
}
