/*
 * Resolves a list of geocoded addresses to a single choice and reports it through
 * LocationSearchListener. A null or empty list reports null at once, and a single address is
 * reported at once. Several addresses are shown as a selectable list on the overlay, and
 * cancelling that list reports null.
 */
package com.minenia.picturebbs.android;

import android.content.Context;
import android.location.Address;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class LocationOverlayLayout extends OverlayLayout {
	/**
	 * The last address reported to the listener; it keeps its old value whenever null is reported.
	 */
	private Address address;

	public LocationOverlayLayout(Context context) {
		super(context);
	}
	public LocationOverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showLocationSelectScreen(final List<Address> addressList, final LocationSearchListener listener){
		if(addressList==null || addressList.isEmpty()){
			if(listener!=null)
				listener.onSelectLocation(null);
			hide();
		}else if(addressList.size()==1){
			address = addressList.get(0);
			hide();
			if(listener!=null)
				listener.onSelectLocation(address);
		}else{
			List<String> strAddressList = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			for(Address address : addressList){
				int idx = address.getMaxAddressLineIndex();
				for(int i=0; i<=idx; i++){
					sb.append(address.getAddressLine(i));
				}
				strAddressList.add(sb.toString());
				sb.setLength(0);
			}

			clear().setType(OverlayLayout.MY_LIST)
			.setTitle(mActivity.getString(R.string.title_select_location))
			.setListStrings(strAddressList)
			.setListListener(new OverlayListListener() {
				@Override
				public void onClickList(int position) {
					// The base item handler in OverlayLayout also calls hide() after this returns.
					hide();
					address = addressList.get(position);
					if(listener!=null)
						listener.onSelectLocation(address);
				}
			})
			.setCancelBtn(mActivity.getString(android.R.string.cancel))
			.setCancelListener(new OverlayCancelListener() {
				@Override
				public void onClickCancelBtn(int screenId) {
					hide();
					if(listener!=null)
						listener.onSelectLocation(null);
				}
			})
			.show();
		}
	}

	public interface LocationSearchListener {
		public void onSelectLocation(Address local);
	}
}
