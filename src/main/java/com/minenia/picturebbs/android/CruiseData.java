/*
 * Holds one cruise_tbl row in memory and passes it between components as a Parcelable. Its static
 * constants tie it to CruiseDBProvider: the URIs join the provider's authority with the cruise
 * paths its matcher registers, and _ID plus the F_ constants name the table's columns. The
 * package-private m fields hold one value per column, and they are copied either by clone or
 * through a Parcel.
 */
package com.minenia.picturebbs.android;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

public class CruiseData implements BaseColumns,
        Cloneable, Parcelable {
    /**
     * The provider appends new row ids to CONTENT_URI on insert and notifies it on id updates. The
     * silent URI reaches the same table but writes through it send no notifications.
     */
    static final Uri CONTENT_URI = Uri.parse("content://" + CruiseDBProvider.AUTHORITY + "/" + CruiseData.CONTENT_PATH);
    static final Uri CONTENT_SILENT_URI = Uri.parse("content://" + CruiseDBProvider.AUTHORITY + "/" + CruiseData.CONTENT_SILENT_PATH);
    static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.minenia.cruise.cruise";
    static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.minenia.cruise.cruise";
    static final String CONTENT_PATH = "cruise";
    static final String CONTENT_SILENT_PATH = "cruise_silent";

    /**
     * Parcelable requires this public static CREATOR. createFromParcel hands the Parcel to the
     * constructor, which reads the fields back in writeToParcel's order.
     */
    public static final Creator<CruiseData> CREATOR
            = new Creator<CruiseData>() {
        public CruiseData createFromParcel(Parcel in) {
            return new CruiseData(in);
        }

        public CruiseData[] newArray(int size) {
            return new CruiseData[size];
        }
    };
    static final String TAG = "CRUISE_DATA";
    static final String F_CRUISE_CHIP_ID = "chip_id";
    static final String F_TITLE = "title";
    static final String F_MARK_DATE = "mark_date";
    static final String F_LATITUDE = "latitude";
    static final String F_LONGITUDE = "longitude";
    static final String F_COMMENT = "comment";
    static final String F_NET_THUMBNAIL = "net_img_thumbnail";
    static final String F_NET_MEDIUM = "net_img_medium";
    static final String F_NET_SRC = "net_img_src";
    static final String F_VIEW_COUNT = "view_count";
    static final String F_SUTEKI_COUNT = "suteki_count";
    static final String F_SUTEKI_MYID = "suteki_myid";
    static final String F_CREATE_DATE = "create_date";
    static final String F_UPDATE = "up_date";
    static final String F_STAR = "star";
    static final String F_ADDRESS = "address";
    static final String F_SHAREUSER_ID = "share_minenia_id";
    /**
     * Names all 18 columns and can serve as a query projection. Its order differs from the Parcel
     * order: mark_date is fourth here but is written after the suteki fields.
     */
    static final String[] fieldNames = {
            _ID,
            F_CRUISE_CHIP_ID,
            F_TITLE,
            F_MARK_DATE,
            F_LATITUDE,
            F_LONGITUDE,
            F_COMMENT,
            F_NET_THUMBNAIL,
            F_NET_MEDIUM,
            F_NET_SRC,
            F_VIEW_COUNT,
            F_SUTEKI_COUNT,
            F_SUTEKI_MYID,
            F_CREATE_DATE,
            F_UPDATE,
            F_STAR,
            F_ADDRESS,
            F_SHAREUSER_ID
    };

    static final String KEY_CRUISE_ID = "CRUISE_ID";

    long mId;
    long mCruiseChipId;
    String mTitle;
    String mComment;
    double mLatitude;
    double mLongitude;
    String mNetThumbnailPath;
    String mNetMediumPath;
    String mNetSrcPath;
    long mViewCount;
    int mSutekiCount;
    long mSutekiMyId;
    long mMarkDate;
    long mCreateDate;
    long mUpdate;
    int mStar;
    String mAddress;
    String mShareUserId;

    public CruiseData() {

    }

    /**
     * Makes a shallow copy through Object.clone: primitives are copied and String fields are
     * shared, which is harmless because String is immutable. Since the class implements Cloneable
     * the catch is not expected to run, but if it did, null would be returned.
     */
    protected CruiseData clone() {
        CruiseData cruiseData;
        try {
            cruiseData = (CruiseData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            cruiseData = null;
        }
        return cruiseData;
    }

    /**
     * Zero says the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in a fixed order, and the Parcel constructor must read the same types in
     * the same order. An added field needs a matching read at the same position there, or every
     * later value is misread.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mCruiseChipId);
        dest.writeString(mTitle);
        dest.writeString(mComment);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mNetThumbnailPath);
        dest.writeString(mNetMediumPath);
        dest.writeString(mNetSrcPath);
        dest.writeLong(mViewCount);
        dest.writeInt(mSutekiCount);
        dest.writeLong(mSutekiMyId);
        dest.writeLong(mMarkDate);
        dest.writeLong(mCreateDate);
        dest.writeLong(mUpdate);
        dest.writeInt(mStar);
        dest.writeString(mAddress);
        dest.writeString(mShareUserId);
    }

    /**
     * Reads in exactly writeToParcel's order. For example, mSutekiCount is an int between two
     * longs on both sides, and reading it as a long would shift every field after it.
     */
    public CruiseData(Parcel in) {
        mId = in.readLong();
        mCruiseChipId = in.readLong();
        mTitle = in.readString();
        mComment = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mNetThumbnailPath = in.readString();
        mNetMediumPath = in.readString();
        mNetSrcPath = in.readString();
        mViewCount = in.readLong();
        mSutekiCount = in.readInt();
        mSutekiMyId = in.readLong();
        mMarkDate = in.readLong();
        mCreateDate = in.readLong();
        mUpdate = in.readLong();
        mStar = in.readInt();
        mAddress = in.readString();
        mShareUserId = in.readString();
    }


}
