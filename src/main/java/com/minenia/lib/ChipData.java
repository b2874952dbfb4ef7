/*
 * Holds one chip's full record as public mutable fields and carries it between Android components
 * through a Parcel. writeToParcel and the Parcel constructor must visit the fields in exactly the
 * same order with matching types, because a Parcel stores values by position, not by name. Nested
 * comment, reaction and file entries travel as typed lists rebuilt through their own CREATOR
 * objects. The thumbnail JSON goes last as text and is parsed again when read back.
 */
package com.minenia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChipData implements Parcelable {

    public long 					mChipId;
    public long 					mBookId;			//所属book id

    public String 					mLinkMineniaId;
    public long 					mLinkChipId;
    public long 					mLinkBookId;

    public long 					mViewCount;			//view回数

    public String 					mOwnerId;			//ownerのアカウント　or グループ
    public String 					mName;		 		//ownerの名前

    public int 						mShareType;

    public String 					mChipType;

    public String 					mTitle;
	public String 					mDetail;

    public int 						mEmotion;
    public int 						mStar;

    public int 						mWeather;

    public double 					mLatitude;
    public double 					mLongitude;

    public int 						mCommentCount;
    public int 						mCommentCountMale;
    public int 						mCommentCountFemale;

    public List<SutekiCommentData> mCommentList;

	public long						mSutekiMyFlag;		//自分がスキしたか
    public int 						mSutekiCount;
    public int 						mSutekiCountMale;	//男のスキ回数
    public int 						mSutekiCountFemale;	//女のスキ回数

    public List<SutekiCommentData> mSutekiList;

    public JSONObject 				mThumbnail;			//オーナーの縮小サムネイル

    public List<FileListData> 		mPhoto;
	public List<FileListData> 		mMovie;
	public List<FileListData> 		mAudio;
	public List<FileListData> 		mFile;

    public String 					mContainer1;
    public String 					mContainer2;

    public long 					mMarkingDate;
    public long 					mCreateDate;
    public long 					mUpdate;
    public int 						mNgFlag;

    /**
     * Creates all six lists empty so Clear can empty them and writeToParcel has a list to write on
     * a freshly built object; the Parcel constructor does not pass through here.
     */
    public ChipData()
    {
        mCommentList = new ArrayList<SutekiCommentData>();
        mSutekiList = new ArrayList<SutekiCommentData>();

        mPhoto = new ArrayList<FileListData>();
        mMovie = new ArrayList<FileListData>();
        mAudio = new ArrayList<FileListData>();
        mFile = new ArrayList<FileListData>();
    }

    /**
     * Resets numbers to 0 and strings and the thumbnail to null, but empties the existing lists in
     * place instead of replacing them, so any code holding a reference to one of these lists sees
     * it emptied too.
     */
    public void Clear()
    {

        mChipId = 0;
        mBookId = 0;

        mLinkMineniaId = null;
        mLinkChipId = 0;
        mLinkBookId = 0;

        mViewCount = 0;

        mOwnerId = null;
        mName = null;

        mShareType = 0;

        mChipType = null;
        mTitle = null;
        mDetail = null;

        mEmotion = 0;
        mStar = 0;

        mWeather = 0;

        mLatitude = 0;
        mLongitude = 0;

        mCommentCount = 0;
        mCommentCountMale = 0;
        mCommentCountFemale = 0;
        mCommentList.clear();

        mSutekiMyFlag = 0;
        mSutekiCount = 0;
        mSutekiCountMale = 0;
        mSutekiCountFemale = 0;
        mSutekiList.clear();

        mThumbnail = null;

        mPhoto.clear();
        mMovie.clear();
        mAudio.clear();
        mFile.clear();

        mContainer1 = null;
        mContainer2 = null;

        mMarkingDate = 0;
        mCreateDate = 0;
        mUpdate = 0;
        mNgFlag = 0;
    }

    /**
     * Returns 0 because nothing written here is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the wire format: mChipId, mBookId, mLinkMineniaId and so on down to
     * mNgFlag, then the thumbnail. Inserting a field here without inserting it at the same spot in
     * ChipData(Parcel) shifts every later read, e.g. a long read where an int was written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(mChipId);
        dest.writeLong(mBookId);

        dest.writeString(mLinkMineniaId);
        dest.writeLong(mLinkChipId);
        dest.writeLong(mLinkBookId);

        dest.writeLong(mViewCount);

        dest.writeString(mOwnerId);
        dest.writeString(mName);

        dest.writeInt(mShareType);
        dest.writeString(mChipType);
        dest.writeString(mTitle);
        dest.writeString(mDetail);
        dest.writeInt(mEmotion);
        dest.writeInt(mStar);

        dest.writeInt(mWeather);

        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);

        dest.writeInt(mCommentCount);
        dest.writeInt(mCommentCountMale);
        dest.writeInt(mCommentCountFemale);
        // writeTypedList stores the element count followed by each element's own parcel form;
        // createTypedArrayList on the reading side uses that count to rebuild the list.
        dest.writeTypedList(mCommentList);

        dest.writeLong(mSutekiMyFlag);
        dest.writeInt(mSutekiCount);
        dest.writeInt(mSutekiCountMale);
        dest.writeInt(mSutekiCountFemale);
        dest.writeTypedList(mSutekiList);

        dest.writeTypedList(mPhoto);
        dest.writeTypedList(mMovie);
        dest.writeTypedList(mAudio);
        dest.writeTypedList(mFile);

        dest.writeString(mContainer1);
        dest.writeString(mContainer2);

        dest.writeLong(mMarkingDate);
        dest.writeLong(mCreateDate);
        dest.writeLong(mUpdate);
        dest.writeInt(mNgFlag);

        // The thumbnail is sent as its JSON text. A null string is still written when there is no
        // thumbnail, so the reader always consumes one string here and readString returns null for
        // it.
        if(mThumbnail != null){
            dest.writeString(mThumbnail.toString());
        }else{
            dest.writeString(null);
        }

    }

    /**
     * Android uses this to rebuild a ChipData from a Parcel and to allocate typed arrays of it.
     */
    public static final Parcelable.Creator<ChipData> CREATOR = new Parcelable.Creator<ChipData> () {
        public ChipData createFromParcel(Parcel source) {
            return new ChipData(source);
        }
        public ChipData[] newArray(int size) {
            return new ChipData[size];
        }
    };

    /**
     * Reads fields in the same sequence writeToParcel wrote them; any difference in order or type
     * corrupts every later field.
     */
    public ChipData(Parcel in)
    {
        mChipId =  in.readLong();
        mBookId =  in.readLong();

        mLinkMineniaId =  in.readString();
        mLinkChipId =  in.readLong();
        mLinkBookId =  in.readLong();

        mViewCount =  in.readLong();

        mOwnerId =  in.readString();
        mName =  in.readString();

        mShareType =  in.readInt();
        mChipType =  in.readString();
        mTitle =  in.readString();
        mDetail =  in.readString();
        mEmotion =  in.readInt();
        mStar =  in.readInt();

        mWeather =  in.readInt();

        mLatitude =  in.readDouble();
        mLongitude =  in.readDouble();

        mCommentCount =  in.readInt();
        mCommentCountMale =  in.readInt();
        mCommentCountFemale =  in.readInt();
        // Each list is replaced by a new ArrayList built from the parcel rather than filled into
        // an existing one, since this constructor never runs the default constructor.
        mCommentList = in.createTypedArrayList(SutekiCommentData.CREATOR);

        mSutekiMyFlag =  in.readLong();
        mSutekiCount =  in.readInt();
        mSutekiCountMale =  in.readInt();
        mSutekiCountFemale =  in.readInt();
        mSutekiList = in.createTypedArrayList(SutekiCommentData.CREATOR);

        mPhoto = in.createTypedArrayList(FileListData.CREATOR);
        mMovie = in.createTypedArrayList(FileListData.CREATOR);
        mAudio = in.createTypedArrayList(FileListData.CREATOR);
        mFile = in.createTypedArrayList(FileListData.CREATOR);

        mContainer1 =  in.readString();
        mContainer2 =  in.readString();

        mMarkingDate =  in.readLong();
        mCreateDate =  in.readLong();
        mUpdate =  in.readLong();
        mNgFlag =  in.readInt();

        // If the text fails to parse, the exception is only printed and mThumbnail keeps its
        // default of null, so the object is still returned without a thumbnail.
        try {
            String str =  in.readString();
            if(str != null){
                mThumbnail = new JSONObject(str);
            }else{
                mThumbnail = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
