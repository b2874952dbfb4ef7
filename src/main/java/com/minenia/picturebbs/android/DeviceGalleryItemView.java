/*
 * Grid item with a thumbnail image, a clickable frame and a checkbox, all inflated into itself.
 * Taps and check changes are passed to a DeviceGalleryItemListener.
 */
package com.minenia.picturebbs.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * DeviceGalleryGridFragment 内で使用されるサムネイル部分
 */
public class DeviceGalleryItemView extends FrameLayout {
	protected ImageView mImg;
	protected CheckBox	mCkb;
	protected FrameLayout mFrame;
	/**
	 * Set by the binder in multi mode for the last item only, and 0 otherwise.
	 */
	protected int mAddMargin;	//GridView 最後のViewだけ高さに追加する余白
	protected DeviceGalleryItemListener mListener;

	public interface DeviceGalleryItemListener {
		public void onDeviceGalleryThumbnailClick(View view);
		public void onDeviceGalleryCheckedChanged(long id, boolean isChecked);
	}

	public void setDeviceGalleryItemListener(DeviceGalleryItemListener listener){
		mListener = listener;
	}

	public DeviceGalleryItemView(Context context) {
		this(context, null, 0);
	}

	public DeviceGalleryItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DeviceGalleryItemView(Context context, AttributeSet attrs, int defStyle){
		super (context, attrs, defStyle);
		// With attachToRoot true, inflate returns this view itself, so the lookups below search
		// its new children.
		View view = LayoutInflater.from(context)
				.inflate(R.layout.device_gallery_item_layout, this, true);

		mImg = (ImageView) view.findViewById(R.id.imgCruiseThumbnail);
		mFrame = (FrameLayout) view.findViewById(R.id.loDevItemFrame);
		mFrame.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The listener runs first and the checkbox is then toggled, which fires
				// onCheckedChanged.
				if(mListener!=null) mListener.onDeviceGalleryThumbnailClick(v);
				mCkb.toggle();
			}
		});
		mCkb = (CheckBox)view.findViewById(R.id.ckbPict);
		mCkb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(mListener!=null){
					// The tag must be a Long image id, set by the binder before the checkbox
					// changes state.
					mListener.onDeviceGalleryCheckedChanged(((Long)buttonView.getTag()).longValue(), isChecked);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		//高さには幅のSpecに追加余白を足したものを使う
		super.onMeasure(widthMeasureSpec, mAddMargin + widthMeasureSpec);
	}
}
