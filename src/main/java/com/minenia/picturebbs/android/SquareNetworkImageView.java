package com.minenia.picturebbs.android;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that is always as tall as it is wide.
 */
public class SquareNetworkImageView extends NetworkImageView {

	public SquareNetworkImageView(Context context) {
		super(context);
	}

	public SquareNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}
}
