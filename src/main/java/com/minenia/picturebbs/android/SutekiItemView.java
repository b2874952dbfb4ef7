/*
 * Draws one grid cell for a marked picture: a network thumbnail, a "suteki / views" label, a date
 * label and at most one medal chosen by suteki count thresholds. setValues fills the cell from a
 * cursor row and keeps the row's values in fields that the listener reads back, such as mLatitude
 * and the negated position in mFrame's tag. Taps and long presses on the frame both arrive through
 * onClick, told apart by mLongFlag, and are passed on to the SutekiItemListener that the adapter's
 * binder sets. onMeasure makes the cell's height its width plus the top and bottom margins.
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

public class SutekiItemView extends FrameLayout {
    // メンバー
    protected SutekiItemListener mListener;
    protected NetworkImageView mImg;
    protected ImageView mMedalGold;
    protected ImageView mMedalSilver;
    protected ImageView mMedalBronze;
    protected TextView mTxtTop;
    protected TextView mTxtBottom;
    /**
     * Frame that receives touches; its tag holds the negated row position.
     */
    protected FrameLayout mFrame;
    protected int mPosition;
    protected int mTopMargin;
    protected int mBottomMargin;
    // データ
    private boolean mLongFlag;
    protected long mCruiseDBId;
    protected long mCruiseChipId;
    protected long mMarkDate;
    protected int mSutekiCount;
    protected long mViewCount;
    /**
     * The fragment treats a latitude and a longitude that are both 0 as no location.
     */
    protected double mLatitude;
    protected double mLongitude;

    /**
     * コールバック設定
     */
    public void setSutekiItemListener(SutekiItemListener listener) {
        mListener = listener;
    }

    /**
     * すてきアイテムビューを生成する
     */
    public SutekiItemView(Context context) {
        this(context, null);
    }

    public SutekiItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SutekiItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // レイアウト設定
        View layout = LayoutInflater.from(context).inflate(R.layout.item_suteki_layout, this, true);
        mImg = (NetworkImageView) layout.findViewById(R.id.imgSutekiThumbnail);
        mMedalGold = (ImageView) layout.findViewById(R.id.imgGoldMedal);
        mMedalSilver = (ImageView) layout.findViewById(R.id.imgSilverMedal);
        mMedalBronze = (ImageView) layout.findViewById(R.id.imgBronzeMedal);
        mTxtTop = (TextView) layout.findViewById(R.id.txtSutekiItemTopLabel);
        mTxtBottom = (TextView) layout.findViewById(R.id.txtSutekiItemBottomLabel);
        mFrame = (FrameLayout) layout.findViewById(R.id.loSutekiItemFrame);

        // タッチリスナー設定
        mFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A long press sets mLongFlag, and because onLongClick returns false the framework
                // still delivers a click on release; that click is reported as a long click and
                // clears the flag.
                if (mLongFlag) {
                    mLongFlag = false;
                    if (mListener != null) {
                        mListener.onSutekiItemLongClick(SutekiItemView.this);
                    }
                } else {
                    if (mListener != null) {
                        mListener.onSutekiItemClick(SutekiItemView.this);
                    }
                }

            }
        });

        // タッチリスナー設定
        mFrame.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the press unconsumed, so onClick follows when the finger
                // lifts.
                mLongFlag = true;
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
                // Returning false lets the frame's own click and long-click handling still see
                // every event.
                return false;
            }
        });

    }

    /**
     * すてき表示コンポーネント値設定
     */
    public boolean setValues(ImageLoader loader, int position,
                             long cruiseDBId, long cruiseChipId,
                             String thumbnailUri,
                             double latitude,
                             double longitude,
                             long markDate,
                             long createDate,
                             long viewCount,
                             int sutekiCount,
                             int topmargin, int bottommargin) {
        // A null thumbnail clears the image and forgets the previous row's address, so a recycled
        // cell neither keeps nor reloads the previous row's picture.
        if (thumbnailUri != null) {
            mImg.setImageUrl(thumbnailUri, loader);
        } else {
            mImg.setImageUrl(null, loader);
        }
        mPosition = position;
        mCruiseDBId = cruiseDBId;
        mCruiseChipId = cruiseChipId;
        mLatitude = latitude;
        mLongitude = longitude;
        mMarkDate = markDate;
        mSutekiCount = sutekiCount;
        mViewCount = viewCount;
        mTopMargin = topmargin;
        mBottomMargin = bottommargin;
        // The chip id goes on the cell and the negated position on the frame; onSutekiItemClick
        // negates the frame tag back, so row 3 is tagged -3 and opens at 3.
        this.setTag(cruiseChipId);
        mFrame.setTag(-position);
        // The margins are applied as padding and are also added to the measured height in
        // onMeasure.
        setPadding(0, mTopMargin, 0, mBottomMargin);

        StringBuilder sb = new StringBuilder();
        // For example, 12 suteki and 340 views show "12 / 340".
        sb.append(mSutekiCount).append(" / ").append(mViewCount);
        mTxtTop.setText(sb.toString());
        mTxtBottom.setText(FormatUtils326.strMatchDateOrTime(markDate));
        // The limits are checked from bronze upward with strict less-than, so a count equal to a
        // limit already earns that medal, and at most one of the three medals is visible.
        if (sutekiCount < CruiseConfig.MEDAL_BRONZE_LIMIT) { // メダル無し
            mMedalGold.setVisibility(View.GONE);
            mMedalSilver.setVisibility(View.GONE);
            mMedalBronze.setVisibility(View.GONE);
        } else if (sutekiCount < CruiseConfig.MEDAL_SILVER_LIMIT) { // 銅
            mMedalGold.setVisibility(View.GONE);
            mMedalSilver.setVisibility(View.GONE);
            mMedalBronze.setVisibility(View.VISIBLE);
        } else if (sutekiCount < CruiseConfig.MEDAL_GOLD_LIMIT) { // 銀
            mMedalGold.setVisibility(View.GONE);
            mMedalSilver.setVisibility(View.VISIBLE);
            mMedalBronze.setVisibility(View.GONE);
        } else { // 金
            mMedalGold.setVisibility(View.VISIBLE);
            mMedalSilver.setVisibility(View.GONE);
            mMedalBronze.setVisibility(View.GONE);
        }
        // Returning true tells the adapter the cell is fully bound, so it sets no value of its
        // own.
        return true;
    }

    /**
     *  自己を縦横比もWがベースなので同じに強制する
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        // A MeasureSpec keeps its mode in the top bits and its size in the rest, so adding the
        // margins to the width spec gives a height spec with the same mode that is larger by the
        // margins. With the zero margins the fragment passes, cells are square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec + mTopMargin + mBottomMargin);
    }


    // ------------------------------------------------------------------
    // コールバック
    // ------------------------------------------------------------------

    // コールバック
    public interface SutekiItemListener {
        void onSutekiItemClick(SutekiItemView v);

        void onSutekiItemLongClick(SutekiItemView v);
    }

}
