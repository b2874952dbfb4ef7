/*
 * Describes one shared-picture row for the content provider, carries it between components as a
 * Parcelable or Serializable, and holds the column names, URIs and status codes that the update
 * service uses to keep the local shared table in step with the server. The fields mirror the table
 * columns. The F_ constants and fieldNames name those columns for queries and ContentValues.
 */
package com.minenia.picturebbs.android;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * Gets _ID from BaseColumns, which is why fieldNames starts with _ID without declaring it here.
 */
public class SharedData implements BaseColumns, Serializable, Cloneable, Parcelable {
	private static final long serialVersionUID = 581978299636798956L;
	static final String TAG = "SHARED_DATA";

	long mId;
	long mGalleryId;
	long mMyChipId;
	long mCruiseChipId;
	String mTitle;
	String mComment;
	double mLatitude;
	double mLongitude;
	String mNetThumbnailPath;
	String mNetMediumPath;
	String mNetSrcPath;
	String mDevThumbnailPath;
	String mDevMediumPath;
	String mDevSrcPath;
	int mUpStatus;
	long mViewCount;
	int mSutekiCount;
	long mSutekiMyId;
	long mMarkDate;
	long mCreateDate;
	long mUpdate;
	int mStar;
	String mAddress;

    public int describeContents() {return 0;}
    /**
     * Writes every field in a fixed order that the Parcel constructor reads back one for one, so
     * adding, removing or reordering a field means changing both methods the same way.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mGalleryId);
        dest.writeLong(mMyChipId);
        dest.writeLong(mCruiseChipId);
        dest.writeString(mTitle);
        dest.writeString(mComment);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mNetThumbnailPath);
        dest.writeString(mNetMediumPath);
        dest.writeString(mNetSrcPath);
        dest.writeString(mDevThumbnailPath);
        dest.writeString(mDevMediumPath);
        dest.writeString(mDevSrcPath);
        dest.writeInt(mUpStatus);
        dest.writeLong(mViewCount);
        dest.writeInt(mSutekiCount);
        dest.writeLong(mSutekiMyId);
        dest.writeLong(mMarkDate);
        dest.writeLong(mCreateDate);
        dest.writeLong(mUpdate);
        dest.writeInt(mStar);
        dest.writeString(mAddress);
    }
    /**
     * Reads fields in exactly the order writeToParcel wrote them. Any mismatch shifts every later
     * value into the wrong field rather than failing.
     */
    public SharedData (Parcel in) {
    	mId = in.readLong();
    	mGalleryId = in.readLong();
    	mMyChipId = in.readLong();
    	mCruiseChipId = in.readLong();
        mTitle = in.readString();
        mComment = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mNetThumbnailPath = in.readString();
        mNetMediumPath = in.readString();
        mNetSrcPath = in.readString();
        mDevThumbnailPath = in.readString();
        mDevMediumPath = in.readString();
        mDevSrcPath = in.readString();
        mUpStatus = in.readInt();
        mViewCount = in.readLong();
        mSutekiCount = in.readInt();
        mSutekiMyId = in.readLong();
        mMarkDate = in.readLong();
        mCreateDate = in.readLong();
        mUpdate = in.readLong();
        mStar = in.readInt();
        mAddress = in.readString();
    }
    public SharedData () {}
    /**
     * Required by Parcelable so Android can rebuild SharedData instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SharedData> CREATOR
    	= new Parcelable.Creator<SharedData>() {
    	@Override
		public SharedData createFromParcel(Parcel in) {
			return new SharedData(in);
		}
		@Override
		public SharedData[] newArray(int size) {
			return new SharedData[size];
		}
    };
	
    @Override
    protected SharedData clone() {
    	SharedData cloneData = null;
    	try {
    		cloneData = (SharedData)super.clone();
    	}
    	catch (CloneNotSupportedException e) {
    		e.printStackTrace();
    	}
    	return cloneData;
    }

    static final String	CONTENT_PATH = "shared";
    /**
     * The update service writes through this path for each row and then sends one change
     * notification on CONTENT_URI itself after each block.
     */
    static final String CONTENT_SILENT_PATH = "shared_silent";
	static final Uri CONTENT_URI =
			Uri.parse("content://com.minenia.picturebbs.android.CruiseDBProvider/" + CONTENT_PATH);
	static final Uri CONTENT_SILENT_URI =
			Uri.parse("content://com.minenia.picturebbs.android.CruiseDBProvider/" + CONTENT_SILENT_PATH);
	static final String	CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.minenia.cruise.shared";
	static final String	CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.minenia.cruise.shared";

	static final String		F_GALLERY_ID			= "gallery_id";
	static final String		F_MY_CHIP_ID			= "chip_id";
	static final String		F_CRUISE_CHIP_ID		= "link_chip_id";
	static final String		F_TITLE				= "title";
	static final String		F_COMMENT			= "comment";
	static final String		F_LATITUDE			= "latitude";
	static final String		F_LONGITUDE			= "longitude";
	static final String 	F_NET_THUMBNAIL		= "net_img_thumbnail";
	static final String 	F_NET_MEDIUM		= "net_img_medium";
	static final String 	F_NET_SRC			= "net_img_src";
	static final String 	F_DEV_THUMBNAIL		= "dvt_img_thumbnail";
	static final String 	F_DEV_MEDIUM		= "dev_img_medium";
	static final String 	F_DEV_SRC			= "dev_img_src";
	static final String		F_UP_STATUS			= "up_status";
	static final String		F_VIEW_COUNT		= "view_count";
	static final String		F_SUTEKI_MYID		= "suteki_myid";
	static final String		F_SUTEKI_COUNT		= "suteki_count";
	static final String		F_MARK_DATE			= "mark_date";
	static final String		F_CREATE_DATE		= "create_date";
	static final String		F_UPDATE			= "up_date";
	static final String 	F_STAR				= "star";
	static final String 	F_ADDRESS			= "address";

	/**
	 * Projection of all columns. Its order differs from the field and parcel order, so the two
	 * must not be treated as the same sequence.
	 */
	static final String[]	fieldNames = {		_ID,
												F_GALLERY_ID,
												F_MY_CHIP_ID,
												F_CRUISE_CHIP_ID,
												F_TITLE,
												F_MARK_DATE,
												F_LATITUDE,
												F_LONGITUDE,
												F_COMMENT,
												F_DEV_THUMBNAIL,
												F_DEV_MEDIUM,
												F_DEV_SRC,
												F_UP_STATUS,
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
	/**
	 * Error codes are the negatives of the matching waiting codes (1/-1, 2/-2, 3/-3, 8/-8). After
	 * a final block the update service turns rows still waiting to add, edit or delete, and
	 * timed-out rows, into the error codes.
	 */
	static final int UPSTATUS_ERROR_ADD = -1;
	static final int UPSTATUS_ERROR_EDIT = -2;
	static final int UPSTATUS_ERROR_DEL = -3;
	static final int UPSTATUS_DONE = 0;
	static final int UPSTATUS_WAITING_ADD = 1;
	static final int UPSTATUS_WAITING_EDIT = 2;
	static final int UPSTATUS_WAITING_DEL = 3;
	static final int UPSTATUS_LOADING = 8;
	static final int UPSTATUS_ERROR_LOADING = -8;
	static final int UPSTATUS_TIMEOUT = -9;

	/**
	 * Keys of a JSON object that the server-side title may carry. The update service reads them to
	 * match a server item to the local row it came from.
	 */
	static final String KEY_SHARE_ID = "SHARE_ID";
	static final String KEY_SEND_DATA = "SEND_DATA";
}
