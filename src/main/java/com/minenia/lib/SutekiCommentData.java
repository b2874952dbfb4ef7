/*
 * A comment record that is passed between Android components as a Parcelable and described by
 * column-name constants. fieldNames lists the columns in table order, starting with
 * BaseColumns._ID. Clear gives a new instance zero ids and null strings, and the Parcel
 * constructor rebuilds an instance in the exact order writeToParcel writes it.
 */
package com.minenia.lib;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

public class SutekiCommentData implements BaseColumns, Parcelable {

    /**
     * Several column strings differ from their constant names, such as F_BIRTHDAY mapping to
     * "born" and F_REGISTRY to "regist_date".
     */
    public static final String F_NO = "no";
    public static final String F_COMMENT_ID = "comment_id";
    public static final String F_COMMENT = "comment";
    public static final String F_MINENIA_ID = "minenia_id";
    public static final String F_NAME = "name";
    public static final String F_BIRTHDAY = "born";
    public static final String F_SEX = "sex";
    public static final String F_COUNTRY = "country";
    public static final String F_ADDRESS = "address";
    public static final String F_REGISTRY = "regist_date";
    public static final String F_CHIP_ID = "chip_id";
    public static final String F_PROF_PICT = "profile_thumb";
    public static final String F_CHIP_PICT = "chip_thumb";

    // フィールド名
    public static final String[] fieldNames = new String[] { _ID, F_NO, F_COMMENT_ID, F_COMMENT, F_MINENIA_ID, F_NAME,
        F_BIRTHDAY,
        F_SEX, F_COUNTRY,
        F_ADDRESS, F_REGISTRY, F_CHIP_ID, F_PROF_PICT, F_CHIP_PICT };

    public long mDbId;
    public int mNo;
    public long mCommentId;
    public String mComment;
    public String mMineniaId;
    public String mName;
    public String mBirthday;
    public String mSex;
    public String mCountry;
    public String mAddress;
    public long mRegistryDate;
    public long mChipId;
    public String mProfPictUrl;
    public String mChipPictUrl;

    /**
     * Calling Clear makes a new record start with every id 0 and every string null.
     */
    public SutekiCommentData() {
        Clear();
    }

    public void Clear() {
        mDbId = 0;
        mNo = 0;
        mCommentId = 0;
        mComment = null;
        mMineniaId = null;
        mName = null;
        mBirthday = null;
        mSex = null;
        mCountry = null;
        mAddress = null;
        mRegistryDate = 0;
        mChipId = 0;
        mProfPictUrl = null;
        mChipPictUrl = null;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (dbId, no, mineniaId, name, sex, birthday, country, address,
        // registryDate, chipId, commentId, comment, then the two picture URLs) differs from the
        // field order, and the Parcel constructor must read in exactly this sequence.
        dest.writeLong(mDbId);
        dest.writeInt(mNo);
        dest.writeString(mMineniaId);
        dest.writeString(mName);
        dest.writeString(mSex);
        dest.writeString(mBirthday);
        dest.writeString(mCountry);
        dest.writeString(mAddress);
        dest.writeLong(mRegistryDate);
        dest.writeLong(mChipId);
        dest.writeLong(mCommentId);
        dest.writeString(mComment);
        dest.writeString(mProfPictUrl);
        dest.writeString(mChipPictUrl);
    }

    /**
     * Each read mirrors one write above. Swapping two string reads, such as sex and birthday,
     * would silently exchange their values without raising an error.
     */
    public SutekiCommentData(Parcel in) {
        this.mDbId = in.readLong();
        this.mNo = in.readInt();
        this.mMineniaId = in.readString();
        this.mName = in.readString();
        this.mSex = in.readString();
        this.mBirthday = in.readString();
        this.mCountry = in.readString();
        this.mAddress = in.readString();
        this.mRegistryDate = in.readLong();
        this.mChipId = in.readLong();
        this.mCommentId = in.readLong();
        this.mComment = in.readString();
        this.mProfPictUrl = in.readString();
        this.mChipPictUrl = in.readString();
    }

    /**
     * Android requires this public static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SutekiCommentData> CREATOR = new Parcelable.Creator<SutekiCommentData>() {
        @Override
        public SutekiCommentData createFromParcel(Parcel in) {
            return new SutekiCommentData(in);
        }

        @Override
        public SutekiCommentData[] newArray(int size) {
            return new SutekiCommentData[size];
        }
    };

}
