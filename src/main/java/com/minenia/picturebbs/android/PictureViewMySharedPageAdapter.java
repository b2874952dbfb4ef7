/*
 * Feeds a view pager from a cursor, one PictureViewMySharedFragment per row, and counts no pages
 * while no cursor is set. Live fragments are kept by position in a SparseArray, filled by getItem
 * and instantiateItem and emptied by destroyItem, so getFragment can reach a page while it exists.
 * A row that lacks a device or network medium path, or whose latitude and longitude are both 0, is
 * shown as loading, and the listener is asked to fetch its info and image.
 */
package com.minenia.picturebbs.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.evrofen.lib.base.Log;

public class PictureViewMySharedPageAdapter extends FragmentStatePagerAdapter {

    private MySharedPageAdapterListener mListener;

    /**
     * Holds only pages currently created by the pager; getFragment returns null for any other
     * position.
     */
    private SparseArray<Fragment> mFragmentMap;
    private Cursor cursor;
    static int POS_INI = 0;
    static String KEY_POS = "POS";

    public PictureViewMySharedPageAdapter(FragmentManager fm, MySharedPageAdapterListener listener) {
        super(fm);
        mListener = listener;
        mFragmentMap = new SparseArray<Fragment>();
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null when there is no cursor or the position is outside the cursor's rows.
        PictureViewMySharedFragment fg = null;

        if (cursor != null) {
            if ((position >= 0) && (position < cursor.getCount())) {
                // Values are read by column index: 6 and 8 go to the device paths, 7 and 9 to the
                // network paths, and 15 to the small device path.
                cursor.moveToPosition(position);
                long shareId = cursor.getLong(0);
                long cruiseChipId = cursor.getLong(1);
                long myChipId = cursor.getLong(2);
                int upstatus = cursor.getInt(3);
                long markDate = cursor.getLong(4);
                String comment = cursor.getString(5);
                String devM = cursor.getString(6);
                String devO = cursor.getString(8);
                String netM = cursor.getString(7);
                String netO = cursor.getString(9);
                long viewCnt = cursor.getLong(10);
                int sutekiCnt = cursor.getInt(11);
                long sutekiMyId = cursor.getLong(12);
                double lat = cursor.getDouble(13);
                double lng = cursor.getDouble(14);
                String devS = cursor.getString(15);
                int star = cursor.getInt(16);
                String address = cursor.getString(17);

                Log.d("Cursor Data Check", new StringBuilder()
                                .append("devM:").append(devM)
                                .append(" / latlng").append(lat).append(" : ").append(lng)
                                .toString()
                );
                Log.d("Cursor Data Check", new StringBuilder().append("netM:").append(netM).toString());
                // Location counts as missing only when both values are 0; for example, 35.0 and
                // 0.0 counts as present.
                if(TextUtils.isEmpty(devM) || TextUtils.isEmpty(netM) || (lat == 0.0d && lng == 0.0d)) {
                    upstatus = SharedData.UPSTATUS_LOADING; // image paths or location not stored yet
                }

                fg = PictureViewMySharedFragment.newInstance(shareId, cruiseChipId, myChipId,
                        upstatus, markDate, comment, devM, devO, netM, netO, viewCnt, sutekiCnt, sutekiMyId,
                        lat, lng, devS, star, address);

                mFragmentMap.put(position, fg);
                // The same test as above decides whether to ask the listener; with no listener,
                // nothing is requested.
                if(((TextUtils.isEmpty(devM) || TextUtils.isEmpty(netM)) || (lat == 0.0d && lng == 0.0d)) && mListener != null) {
                    mListener.onRequestInfoAndImage(shareId, myChipId, position, devM, devS, devO);
                }
            }
        }

        return fg;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mFragmentMap.remove(position);
    }

    public int getCount() {
        return (cursor == null) ? 0 : cursor.getCount();
    }

    /**
     * The superclass can return a fragment it restored from saved state without calling getItem,
     * so the map is filled here as well.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        if (obj instanceof Fragment) {
            mFragmentMap.put(position, (Fragment) obj);
        }

        return obj;
    }

    public Fragment getFragment(int position) {
        return mFragmentMap.get(position);
    }

    public interface MySharedPageAdapterListener {
        public void onRequestInfoAndImage(long shareId, long myChipId, int position, String filePathM, String filePathS, String filePathO);
    }

    /**
     * Passing the current cursor again does nothing; a new one changes getCount and notifies the
     * pager.
     */
    public void swapCursor(Cursor c) {
        if (cursor != c) {
            cursor = c;
            this.notifyDataSetChanged();
            Log.d("PageAdapter", "cursor swap");
        }
    }
    public Cursor getCursor() {
        return cursor;
    }
}
