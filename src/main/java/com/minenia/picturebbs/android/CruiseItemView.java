/*
 * Shows one thumbnail cell of a gallery grid. The constructor inflates the layout and sets click,
 * long-click and touch listeners on the inner frame, and setValues fills the cell from a record
 * each time it is bound. Clicks go to a CruiseItemListener, and a long press becomes
 * onCruiseItemLongClick when the click that follows it arrives. The top and bottom margins stored
 * by setValues are read again by onMeasure, so setValues must run before layout for them to count
 * in the height.
 */
package com.minenia.picturebbs.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evrofen.lib.base.FormatUtils326;

public class CruiseItemView extends FrameLayout {

	//Parent Interface
	public interface CruiseItemListener {
		public void onCruiseItemClick(CruiseItemView v);
		public void onCruiseItemLongClick(CruiseItemView v);
	}

	// ==============================================================================================
	// Parameters
	// ==============================================================================================

	//Parent Listener
	protected CruiseItemListener mListener = null;

	// Position
	protected int mPosition;

	// Cruise DB ID
	protected long mCruiseDBId;
	// Cruise Chip ID
	protected long mCruiseChipId;

	//Latitude
	protected double mLatitude;
	//Longitude
	protected double mLongitude;
	//Mark Date
	protected long mMarkDate;
	//Upload DateTime
	protected long mCreateDate;
	//Suteki Count
	protected int mSutekiCount;
	//View Count
	protected long mViewCount;
	//Topmargin
	protected int mTopMargin;
	//Bottom margin
	protected int mBottomMargin;

	// UI Object
	protected NetworkImageView mImg;
	protected ImageView mNewLabel;
	protected ImageView mMedalGold;
	protected ImageView mMedalSilver;
	protected ImageView mMedalBronze;
	protected TextView mTxtBottom;
	protected FrameLayout mFrame;

	/**
	 * Set by the long-click listener and consumed by the next click, which then reports a long
	 * click instead of a plain one; it is cleared again at each ACTION_DOWN.
	 */
	private boolean mLongFlag;


	// Parent Setter
	public void setCruiseItemListener(CruiseItemListener listener) {
		mListener = listener;
	}

	// ==============================================================================================
	// Constructor Part
	// ==============================================================================================
	public CruiseItemView(Context context) {
		this(context, null);
	}

	public CruiseItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CruiseItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		View layout = LayoutInflater.from(context).inflate(R.layout.item_cruise_layout, this, true);
		mImg = (NetworkImageView)layout.findViewById(R.id.imgCruiseThumbnail);
		mNewLabel = (ImageView)layout.findViewById(R.id.imgNewLabel);
		mMedalGold = (ImageView)layout.findViewById(R.id.imgGoldMedal);
		mMedalSilver = (ImageView)layout.findViewById(R.id.imgSilverMedal);
		mMedalBronze = (ImageView)layout.findViewById(R.id.imgBronzeMedal);
		mTxtBottom = (TextView)layout.findViewById(R.id.txtCruiseItemBottomLabel);
		mFrame = (FrameLayout)layout.findViewById(R.id.loCruiseItemFrame);

		// One click listener picks the callback from mLongFlag, so a click that ends a long press
		// is reported only as a long click; with no listener set, the event is dropped.
		mFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLongFlag) {
					mLongFlag = false;
					if (mListener != null) {
						mListener.onCruiseItemLongClick(CruiseItemView.this);
					}
				} else {
					if (mListener != null) {
						mListener.onCruiseItemClick(CruiseItemView.this);
					}
				}
			}
		});


		mFrame.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mLongFlag = true;
				// Returning false leaves the press unconsumed, so Android still performs the click
				// on release and the click listener above reports it as a long click.
				return false;
			}
		});

		// A long press that ended without a click (the finger slid off, or the gesture was
		// cancelled) does not make the next tap a long click.
		mFrame.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					mLongFlag = false;
				}
				return false;
			}
		});
	}

	// ==============================================================================================
	// Method Part
	// ==============================================================================================
	// Setter
	public boolean setValues(ImageLoader loader, int position,
			long cruisedbid, long chipid,
			String picturethumburl, double latitude, double longitude,
			long markdate, long createdate, long viewcount, int sutekicount,
			int mode, long lastupdate, int topmargin, int bottommargin) {

		// A null URL clears the image and cancels the previous request instead of loading, so a
		// reused cell does not keep or later get the previous thumbnail.
		if (picturethumburl !=null) {
			mImg.setImageUrl(picturethumburl, loader);
		} else {
			mImg.setImageUrl(null, loader);
		}

		mPosition = position;
		mCruiseDBId = cruisedbid;
		mCruiseChipId = chipid;

		mLatitude = latitude;
		mLongitude = longitude;
		mMarkDate = markdate;
		mCreateDate = createdate;
		mSutekiCount = sutekicount;
		mViewCount = viewcount;
		mTopMargin = topmargin;
		mBottomMargin = bottommargin;

		// The outer view is tagged with the chip ID and the frame with the negated position, so
		// position 3 gives -3; both tags are overwritten on every bind.
		setTag((mCruiseChipId));
		mFrame.setTag(-position);
		// The margins are applied as padding, and onMeasure adds the same two values to the height
		// so the padding does not shrink the image.
		setPadding(0, mTopMargin, 0, mBottomMargin);


		StringBuilder sb = new StringBuilder();
		// Take mode shows the mark date, suteki and view modes show "sutekiCount / viewCount" with an
		// icon, e.g. "5 / 120", and any other mode shows the upload date.
		switch (mode) {
		case CruiseGalleryFragment.MODE_TAKE:
			mTxtBottom.setText(FormatUtils326.strMatchDateOrTime(markdate));
			mTxtBottom.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			break;
		case CruiseGalleryFragment.MODE_SUTEKI:
		case CruiseGalleryFragment.MODE_VIEW:
			sb.append(mSutekiCount).append(" / ").append(mViewCount);
			mTxtBottom.setText(sb.toString());
			mTxtBottom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_suteki_count, 0, 0, 0);
			break;
		default:
			mTxtBottom.setText(FormatUtils326.strMatchDateOrTime(createdate));
			mTxtBottom.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			break;
		}

		// A record created after lastupdate is marked new; a create time equal to lastupdate
		// counts as not new.
		if (lastupdate < createdate) {
			mNewLabel.setVisibility(View.VISIBLE);
		} else {
			mNewLabel.setVisibility(View.GONE);	
		}

		// The limits are checked from bronze upward and the first one the count stays below
		// decides, so at most one medal shows. Every branch sets all three views, so a reused cell
		// keeps no medal from its previous bind.
		if (sutekicount < CruiseConfig.MEDAL_BRONZE_LIMIT) {
			mMedalGold.setVisibility(View.GONE);
			mMedalSilver.setVisibility(View.GONE);
			mMedalBronze.setVisibility(View.GONE);
		} else if (sutekicount < CruiseConfig.MEDAL_SILVER_LIMIT) {
			mMedalGold.setVisibility(View.GONE);
			mMedalSilver.setVisibility(View.GONE);
			mMedalBronze.setVisibility(View.VISIBLE);
		} else if (sutekicount < CruiseConfig.MEDAL_GOLD_LIMIT) {
			mMedalGold.setVisibility(View.GONE);
			mMedalSilver.setVisibility(View.VISIBLE);
			mMedalBronze.setVisibility(View.GONE);
		} else {
			mMedalGold.setVisibility(View.VISIBLE);
			mMedalSilver.setVisibility(View.GONE);
			mMedalBronze.setVisibility(View.GONE);
		}

		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is the width spec with both margins added to its size, keeping the
		// width's mode, so the image area is square. For example, an exact width of 300 with
		// margins 8 and 12 gives an exact height of 320.
		int imageheight = widthMeasureSpec;
		int newheight = imageheight + mTopMargin + mBottomMargin; 
		super.onMeasure(widthMeasureSpec, newheight);
	}
}
