/*
 * Replacement for the ProgressWheel view of Todd Davies' progress wheel library, whose artifact
 * cannot be had for this build. It offers the members the app uses (setProgress, setText, spin,
 * stopSpinning) with fixed colours and sizes; the library's XML attributes are not supported.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc of the progress (0-360 degrees, from the top, clockwise) and a centred text.
 * spin() turns a quarter arc round the ring until stopSpinning().
 */
public class ProgressWheel extends View {

	private static final int BAR_COLOR = 0xFF33B5E5;
	private static final int RIM_COLOR = 0x44000000;
	private static final int TEXT_COLOR = Color.WHITE;
	private static final float BAR_WIDTH_DP = 4f;
	private static final float TEXT_SIZE_SP = 14f;

	private static final int SPIN_ARC = 90;
	private static final int SPIN_STEP = 10;
	private static final long SPIN_DELAY_MS = 16;

	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();

	private int mProgress = 0;
	private String mText = "";
	private boolean mSpinning = false;
	private int mSpinStart = 0;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

		mBarPaint.setColor(BAR_COLOR);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(BAR_WIDTH_DP * density);

		mRimPaint.setColor(RIM_COLOR);
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(BAR_WIDTH_DP * density);

		mTextPaint.setColor(TEXT_COLOR);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TEXT_SIZE_SP * scaledDensity);
	}

	/**
	 * Shows an arc of degrees (0-360) and stops any spinning.
	 */
	public void setProgress(int degrees) {
		mSpinning = false;
		mProgress = degrees;
		invalidate();
	}

	/**
	 * Text drawn in the centre; null draws nothing.
	 */
	public void setText(String text) {
		mText = (text == null) ? "" : text;
		invalidate();
	}

	/**
	 * Starts the endless spinning arc.
	 */
	public void spin() {
		mSpinning = true;
		invalidate();
	}

	/**
	 * Stops spinning and clears the progress.
	 */
	public void stopSpinning() {
		mSpinning = false;
		mProgress = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(w, h);
		float half = mBarPaint.getStrokeWidth() / 2f;
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		mBounds.set(cx - size / 2f + half, cy - size / 2f + half, cx + size / 2f - half, cy + size / 2f - half);

		canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
		if (mSpinning) {
			canvas.drawArc(mBounds, mSpinStart - 90, SPIN_ARC, false, mBarPaint);
			mSpinStart = (mSpinStart + SPIN_STEP) % 360;
			postInvalidateDelayed(SPIN_DELAY_MS);
		} else {
			canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
		}

		if (mText.length() > 0) {
			float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
			canvas.drawText(mText, cx, baseline, mTextPaint);
		}
	}
}
