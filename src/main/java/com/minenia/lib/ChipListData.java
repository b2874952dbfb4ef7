/*
 * Holds a compact summary of a chip (ids, title, counts, dates and a thumbnail string) and carries
 * it through a Parcel. The public constructor starts from Clear, so strings begin as empty text.
 * writeToParcel and the private Parcel constructor must stay in the same field order and types,
 * and CREATOR is the only way to call that constructor.
 */
package com.minenia.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class ChipListData implements Parcelable {

    public long 		mChipId;
    public long 		mLinkChipId;
    public int 			mViewCount;

    public String 		mTitle;
    public String 		mDetail;

    public int 			mEmotion;
    public int 			mHoshi;

    public long 		mMarkingDate;
    public long 		mUpdate;
    public long 		mCreateDate;

    public String 		mThumbnail;

    public int 			mCommentCount;
    public int 			mCommentMaleCount;
    public int 			mCommentFemaleCount;

    public int 			mSutekiCount;
    public int 			mSutekiMaleCount;
    public int 			mSutekiFemaleCount;

    /**
     * Delegates to Clear so a new object starts with empty strings instead of null.
     */
    public ChipListData()
    {
        Clear();
    }

    /**
     * Sets every number to 0 and every string, including mThumbnail, to "".
     */
    public void Clear()
    {
        mChipId = 0;
        mLinkChipId = 0;
        mViewCount = 0;

        mTitle = "";
        mDetail = "";

        mEmotion = 0;
        mHoshi = 0;

        mMarkingDate = 0;
        mUpdate = 0;
        mCreateDate = 0;

        mThumbnail = "";

        mCommentCount = 0;
        mCommentMaleCount = 0;
        mCommentFemaleCount = 0;

        mSutekiCount = 0;
        mSutekiMaleCount = 0;
        mSutekiFemaleCount = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order and types here define the parcel layout: mViewCount is written as an int, then
     * the two strings, then three longs for the dates. ChipListData(Parcel) must read them back
     * identically.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mChipId);
        dest.writeLong(mLinkChipId);
        dest.writeInt(mViewCount);

        dest.writeString(mTitle);
        dest.writeString(mDetail);

        dest.writeInt(mEmotion);
        dest.writeInt(mHoshi);

        dest.writeLong(mMarkingDate);
        dest.writeLong(mUpdate);
        dest.writeLong(mCreateDate);

        dest.writeString(mThumbnail);

        dest.writeInt(mCommentCount);
        dest.writeInt(mCommentMaleCount);
        dest.writeInt(mCommentFemaleCount);

        dest.writeInt(mSutekiCount);
        dest.writeInt(mSutekiMaleCount);
        dest.writeInt(mSutekiFemaleCount);
    }

    /**
     * Required by Android to recreate instances and arrays; it is the only caller of the private
     * Parcel constructor.
     */
    public static final Creator<ChipListData> CREATOR = new Creator<ChipListData>() {
        public ChipListData createFromParcel(Parcel in) {
            return new ChipListData(in);
        }

        public ChipListData[] newArray(int size) {
            return new ChipListData[size];
        }
    };

    /**
     * Reads back in writeToParcel's order; a string written as null comes back as null here, not
     * as "".
     */
    private ChipListData(Parcel in) {

        mChipId = in.readLong();
        mLinkChipId = in.readLong();
        mViewCount = in.readInt();

        mTitle = in.readString();
        mDetail = in.readString();

        mEmotion = in.readInt();
        mHoshi = in.readInt();

        mMarkingDate = in.readLong();
        mUpdate = in.readLong();
        mCreateDate = in.readLong();

        // The thumbnail is a plain string here, so no JSON parsing or error handling is needed on
        // read.
        mThumbnail = in.readString();

        mCommentCount = in.readInt();
        mCommentMaleCount = in.readInt();
        mCommentFemaleCount = in.readInt();

        mSutekiCount = in.readInt();
        mSutekiMaleCount = in.readInt();
        mSutekiFemaleCount = in.readInt();
    }

}
