/*
 * A LinearLayout that, while locked through OverlayLayout.IOverlayBlock, intercepts every touch
 * and consumes it itself, so none reaches its children; when unlocked it neither intercepts nor
 * handles touches, and children receive them as usual.
 */
package com.minenia.picturebbs.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public final class BaselayerLinearLayout extends LinearLayout implements OverlayLayout.IOverlayBlock {	
	
	private boolean blocked = false;
	
	public BaselayerLinearLayout(Context context) {
		super(context);
	}
	
	public BaselayerLinearLayout(Context context, AttributeSet att) {
		super(context, att);
	}
	
	// オーバーレイ時に子ビューにタッチイベントをいかせないための処理
	// オーバーレイ時にロックされる
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return blocked;
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return blocked;
	}
	
	@Override
	public void lock(){
		blocked = true;
	}
	
	@Override
	public void unlock() {
		blocked = false;
	}
}
