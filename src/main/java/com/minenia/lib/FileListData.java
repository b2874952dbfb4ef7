/*
 * Carries a file name, a URL and a position between components as a Parcelable. writeToParcel and
 * the Parcel constructor write and read fileName, url and pos in the same order, and that order
 * must stay in step.
 */
package com.minenia.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class FileListData implements Parcelable{
	public static final String F_URL = "url";
	public static final String F_FILENAME = "file_name";
	public static final String F_POS = "pos_id";

	public String fileName;
	public String url;
	public int pos;

	public FileListData(){

	}

	/**
	 * Resets every field to the value a new instance starts with.
	 */
	public void Clear(){
		fileName = null;
		url = null;
		pos = 0;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(url);
		dest.writeInt(pos);
	}

	public static final Parcelable.Creator<FileListData> CREATOR = new Parcelable.Creator<FileListData>() {
        public FileListData createFromParcel(Parcel in) {
            return new FileListData(in);
        }

        public FileListData[] newArray(int size) {
            return new FileListData[size];
        }
    };

    /**
     * Reads in the exact order writeToParcel writes.
     */
    public FileListData(Parcel in){
    	fileName = in.readString();
    	url = in.readString();
    	pos = in.readInt();
	}
}
