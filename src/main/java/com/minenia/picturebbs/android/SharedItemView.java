/*
 * Shows one shared picture as a grid cell. The constructor inflates the cell layout and wires
 * click handling. setValues fills the cell from a row's values and changes its look by upload
 * status, and progress updates the spinner while an upload runs. Clicks on the inner frame go to a
 * single SharedItemListener, and a long press is reported through the click that follows it. The
 * cell's height comes from its width plus an extra margin, so cells stay square apart from that
 * margin.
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

import com.evrofen.lib.base.FormatUtils326;
import com.todddavies.components.progressbar.ProgressWheel;

public class SharedItemView extends FrameLayout {
	
	// Signal
	public interface SharedItemListener {
		/**
		 * Both callbacks are delivered from the frame's click listener. The long variant fires on
		 * the click that ends a long press, not when the press is first detected.
		 */
		public abstract void onSharedItemClick(SharedItemView sItem);
		public abstract void onSharedItemLongClick(SharedItemView sItem);
	}
	/**
	 * May stay null, and every call site checks it, so clicks are dropped until a listener is set.
	 */
	protected SharedItemListener mListener;
	public void setSharedItemListener(SharedItemListener l){
		mListener = l;
	}
	
	// Property
	protected int mPosition;
	protected long mShareId;
	protected long mCruiseChipId;
	protected long mMyChipId;
	protected int mUpStatus;
	protected long mMarkDate;
	protected boolean mCommentFlag;
	protected long mViewCount;
	protected int mSutekiCount;
	/**
	 * Extra height added in onMeasure to the height taken from the width.
	 */
	protected int mAddMargin;
	
	// View
	protected ImageView mImg;
	protected ImageView mMedalGold;
	protected ImageView mMedalSilver;
	protected ImageView mMedalBronze;
	/**
	 * Shown while an upload, delete or save is pending, and hidden for the completed and error
	 * states.
	 */
	protected ProgressWheel mPw;
	protected TextView mTxtTop;
	protected TextView mTxtBottom;
	protected FrameLayout mFrame;
	
	/**
	 * Reused by setValues for the count label, and setLength(0) clears the previous text before
	 * each use.
	 */
	private StringBuilder sb;
	
	public SharedItemView( final Context context) {
		this(context, null);
	}

	public SharedItemView( final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SharedItemView( final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		// inflate view
		View layout = LayoutInflater.from( context).inflate( R.layout.item_shared_layout, this, true);
		
		mImg = (ImageView) layout.findViewById( R.id.imgSharedThumbnail);
		mMedalGold = (ImageView) layout.findViewById( R.id.imgGoldMedal);
		mMedalSilver = (ImageView) layout.findViewById( R.id.imgSilverMedal);
		mMedalBronze = (ImageView) layout.findViewById( R.id.imgBronzeMedal);
		mPw = (ProgressWheel) layout.findViewById( R.id.pw_spinner);
		mTxtTop = (TextView) layout.findViewById( R.id.txtSharedItemTopLabel);
		mTxtBottom = (TextView) layout.findViewById( R.id.txtSharedItemBottomLabel);
		mFrame = (FrameLayout) layout.findViewById( R.id.loSharedItemFrame);

		// onLongClick sets mLongFlag and returns false, so the framework still performs this click
		// when the finger lifts. The flag decides which callback the click becomes, and it is
		// cleared here so the next plain tap is a normal click.
		mFrame.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// a click that follows a long press is reported as a long click
				if( mLongFlag){
					mLongFlag = false;
					if( mListener != null){
						mListener.onSharedItemLongClick( SharedItemView.this);
					}
				}else{
					if( mListener != null){
						mListener.onSharedItemClick( SharedItemView.this);
					}
				}
			}
		});
		
		mFrame.setOnLongClickListener( new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				mLongFlag = true;
				// Returning false leaves the long press unconsumed, which is what lets onClick run
				// afterwards.
				return false;
			}
		});

		// A long press that ended without a click (the finger slid off, or the gesture was
		// cancelled) does not make the next tap a long click.
		mFrame.setOnTouchListener( new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if( event.getActionMasked() == MotionEvent.ACTION_DOWN){
					mLongFlag = false;
				}
				// Returning false keeps the frame's own touch handling, so click and long-press
				// detection still run.
				return false;
			}
		});
		
		sb = new StringBuilder();

	}
	
	
	// Flag
	private boolean mLongFlag;
	
	/*
	 * set infomation
	 */
	public boolean setValues( int position, long dbId, long cruiseChipId, long myChipId,
							int upstatus, long markDate, boolean hasComment, long viewCount, int sutekiCount, 
							int mode, int margin){
		
		mPosition = position;
		mShareId = dbId;
		mCruiseChipId = cruiseChipId;
		mMyChipId = myChipId;
		mUpStatus = upstatus;
		mMarkDate = markDate;
		mCommentFlag = hasComment;
		mSutekiCount = sutekiCount;
		mViewCount = viewCount;
		mAddMargin = margin;
		
		// The view tag holds the share id boxed as a Long, and the frame tag holds the negated
		// position, e.g. position 5 gives -5.
		setTag( mShareId);		
		mFrame.setTag( -mPosition);
		
		// create bottom label
		mTxtBottom.setText( FormatUtils326.strMatchDateOrTime( markDate));
		
		// check upstatus
		switch( upstatus){
		// Any status without its own case, including unlisted values, is drawn as completed: full
		// alpha, no spinner and the count label.
		default:	// completed
			mImg.setAlpha( 255);
			
			// progress bar
			mPw.setVisibility( View.GONE);
			mPw.stopSpinning();
			
			// count label
			sb.setLength( 0);
			// The label is the suteki count, a slash and the view count, e.g. 3 and 40 give
			// "3/40".
			sb.append( String.valueOf( mSutekiCount)).append( "/").append( String.valueOf( mViewCount));
			mTxtTop.setText( sb.toString());

			break;
			
		// Each of the non-completed cases dims the thumbnail to alpha 96 of 255 and clears the top
		// label's compound drawables before setting a status text.
		case SharedData.UPSTATUS_ERROR_ADD:		// state:-1 uploading error
			mImg.setAlpha( 96);
			
			// progress bar
			mPw.setVisibility( View.GONE);
			mPw.stopSpinning();
			
			// count label
			mTxtTop.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
			mTxtTop.setText( R.string.thumbnail_label_upload_error);
			break;
			
		// The spinner is made visible but not started here; its value comes from later progress
		// calls.
		case SharedData.UPSTATUS_WAITING_ADD:		// uploading
			mImg.setAlpha( 96);
			
			// progress bar
			mPw.setVisibility( View.VISIBLE);
			
			// count label
			mTxtTop.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
			mTxtTop.setText( R.string.thumbnail_label_uploading);
			break;
			
		case SharedData.UPSTATUS_WAITING_DEL:		// deleting
			mImg.setAlpha( 96);
			
			// progress bar
			mPw.setVisibility( View.VISIBLE);
			// spin() keeps the wheel turning without a progress value, unlike the upload case.
			mPw.spin();
			
			// count label
			mTxtTop.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
			mTxtTop.setText( R.string.thumbnail_label_deleting);

			break;
			
		case SharedData.UPSTATUS_WAITING_EDIT:		// saving
			mImg.setAlpha( 96);
			
			// progress bar
			mPw.setVisibility( View.VISIBLE);
			mPw.spin();
			
			// count label
			mTxtTop.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
			mTxtTop.setText( R.string.thumbnail_label_saving);

			break;

		case SharedData.UPSTATUS_ERROR_EDIT:	// save error
			mImg.setAlpha( 96);
			
			// progress bar
			mPw.setVisibility( View.GONE);
			mPw.stopSpinning();
			
			// count label
			mTxtTop.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
			mTxtTop.setText( R.string.thumbnail_label_save_error);

			break;
			
		case SharedData.UPSTATUS_ERROR_DEL:	// delete error
			mImg.setAlpha( 96);
			
			// progress bar
			mPw.setVisibility( View.GONE);
			mPw.stopSpinning();
			
			// count label
			mTxtTop.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
			mTxtTop.setText( R.string.thumbnail_label_del_error);

			break;
			
		case SharedData.UPSTATUS_TIMEOUT:	// upload timeout
			mImg.setAlpha( 96);
			
			// progress bar
			mPw.setVisibility( View.GONE);
			mPw.stopSpinning();
			
			// count label
			mTxtTop.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
			mTxtTop.setText( R.string.thumbnail_label_upload_timeout);

			break;
			
		}
		
		// medal
		if( sutekiCount < CruiseConfig.MEDAL_BRONZE_LIMIT){
			// At most one medal shows. The count is checked against the bronze, silver and gold
			// limits in that order, so below the bronze limit none shows, and at or above the gold
			// limit only gold shows.
			mMedalGold.setVisibility( View.GONE);
			mMedalSilver.setVisibility( View.GONE);
			mMedalBronze.setVisibility( View.GONE);
		}else 
		if( sutekiCount < CruiseConfig.MEDAL_SILVER_LIMIT){
			mMedalGold.setVisibility( View.GONE);
			mMedalSilver.setVisibility( View.GONE);
			mMedalBronze.setVisibility( View.VISIBLE);
		}else
		if( sutekiCount < CruiseConfig.MEDAL_GOLD_LIMIT){
			mMedalGold.setVisibility( View.GONE);
			mMedalSilver.setVisibility( View.VISIBLE);
			mMedalBronze.setVisibility( View.GONE);
		}else{
			mMedalGold.setVisibility( View.VISIBLE);
			mMedalSilver.setVisibility( View.GONE);
			mMedalBronze.setVisibility( View.GONE);
		}
		
		
		// Always returns true, so callers cannot use the result to detect a failed bind.
		return true;
	}
	
	/**
	 * A status from 0 to 360 is a wheel angle, and the two upload-result constants end the upload
	 * display. Any other value leaves the view unchanged.
	 */
	public void progress( int status){
		if( status>=0 && status<=360){
			mImg.setAlpha( 96);
			mPw.setVisibility( View.VISIBLE);
			mPw.setProgress( status);
			// The label is the angle as a whole percentage using integer division, e.g. 180 gives
			// 50 and 359 gives 99.
			String p = String.valueOf(status*100/360);
			mPw.setText( p);
		}else
		if( status == CruiseUploadService.UPLOAD_STATUS_OK){
			// Success hides the wheel and restores full alpha, while an error hides it but keeps
			// the thumbnail dimmed.
			mPw.setVisibility( View.GONE);
			mPw.setText( "");
			mImg.setAlpha( 255);
		}else
		if( status == CruiseUploadService.UPLOAD_STATUS_ERROR){	// error
			mPw.setVisibility( View.GONE);
			mPw.setText( "");
			mImg.setAlpha( 96);
		}
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is the width spec plus mAddMargin. A MeasureSpec keeps its size in the
		// low bits, so an EXACTLY width of 200 with a margin of 20 gives an EXACTLY height of 220.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec+mAddMargin);
	}

}
