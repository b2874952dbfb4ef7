/*
 * Holds one row of the suteki table behind the app's content provider. It has the URIs, MIME types
 * and column names used to query the table, plus the row's values as fields. Rows can be copied
 * with clone and sent between components as a Parcelable. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order.
 */
package com.minenia.picturebbs.android;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

public class SutekiData implements  BaseColumns, Cloneable, Parcelable{

    // for database constants
    static final String TAG = "SUTEKI_DATA";
    
    // ステキID格納のkey
	static final String KEY_SUTEKI_DB_ID = "SUTEKI_ID";

    // for Suteki Data Table
    static final String CONTENT_PATH = "suteki";
    static final String CONTENT_SILENT_PATH = "suteki_silent";
    static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.minenia.cruise.suteki";
    static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.minenia.cruise.suteki";
    /**
     * Both URIs name the same provider authority and differ only in path.
     */
    static final Uri CONTENT_URI = Uri.parse("content://com.minenia.picturebbs.android.CruiseDBProvider/" + CONTENT_PATH);
    static final Uri CONTENT_SILENT_URI = Uri.parse("content://com.minenia.picturebbs.android.CruiseDBProvider/" + CONTENT_SILENT_PATH);


    // Column 名称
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
    

    /**
     * A projection listing every column with _ID first. A cursor queried with it has its columns
     * at these indices, e.g. F_TITLE at 2.
     */
    static final String[] fieldNames = new String[]{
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
        F_ADDRESS
    };
	
	
    // property
	long mId;					// DB ID
	long mCruiseChipId;			// チップID
    String mTitle;				// タイトル
    long mMarkDate;				// 日付
							
    double mLatitude;
    double mLongitude;
    String mComment;
    String mNetThumbnailPath;
    String mNetMediumPath;
    String mNetSrcPath;
    long mViewCount;
    int mSutekiCount;
    long mSutekiMyId;
    long mCreateDate;
    long mUpdate;
    int mStar;
    String mAddress;
	
	public SutekiData(){}

	/**
	 * A shallow copy through Object.clone: primitives are copied and String fields are shared, and
	 * strings cannot change. The class implements Cloneable, so the exception branch does not run
	 * and null is not returned in practice.
	 */
	@Override
	protected SutekiData clone(){
		SutekiData data = null;
		try{
			data = (SutekiData) super.clone();
		}catch( CloneNotSupportedException e){
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The parcel order differs from fieldNames, with comment right after title. It only has to
	 * match the Parcel constructor, which reads in the same sequence.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // 順番に書き込む
		dest.writeLong( mId);
		dest.writeLong( mCruiseChipId);
		dest.writeString( mTitle);
		dest.writeString( mComment);
		dest.writeDouble( mLatitude);
		dest.writeDouble( mLongitude);
		dest.writeString( mNetThumbnailPath);
		dest.writeString( mNetMediumPath);
		dest.writeString( mNetSrcPath);
		dest.writeLong( mViewCount);
		dest.writeInt( mSutekiCount);
		dest.writeLong( mSutekiMyId);
		dest.writeLong( mMarkDate);
		dest.writeLong( mCreateDate);
		dest.writeLong( mUpdate);
		dest.writeInt( mStar);
		dest.writeString( mAddress);
	}
	
    public static final Creator<SutekiData> CREATOR = new Creator<SutekiData>() {
        @Override
        public SutekiData createFromParcel(final Parcel in) {
            return new SutekiData(in);
        }

        @Override
        public SutekiData[] newArray(final int size) {
            // Returns an array of nulls for the framework to fill.
            return new SutekiData[size];
        }
    };

	/**
	 * Reading any field out of order would shift every later value, e.g. swapping the title and
	 * comment reads would put each into the other.
	 */
	public SutekiData(final Parcel in) {
		// 書き込みと同じ順番で読み込む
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
	}
	
}
