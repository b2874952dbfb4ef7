/*
 * Holds a map area with a center, north, south, east and west bounds, an mRDegree value, east-west
 * and north-south distances in meters, an address, a start time and an on/off flag. It is
 * Parcelable so it can pass through Bundles and Intents, and clone gives a field-by-field copy.
 */
package com.minenia.picturebbs.android;

import android.os.Parcel;
import android.os.Parcelable;

public class Scope implements Parcelable,Cloneable {
	boolean	mEnabled;
	double		mCenterLat;
	double		mCenterLng;
	double		mNorthLat;
	double		mSouthLat;
	double		mEastLng;
	double		mWestLng;
	double		mRDegree;
	float		mDistanceEW;//m
	float		mDistanceNS;//m
	String		mAddress;
	long		mStartTime;
	
	/**
	 * A new Scope is off and its start time is CruiseConfig.NULL_TIME.
	 */
	public Scope(){
		mEnabled=false;
		mStartTime=CruiseConfig.NULL_TIME;
	}

	/**
	 * Sets mStartTime to 0L rather than the NULL_TIME the constructor uses, so a cleared Scope and
	 * a new one differ there.
	 */
	public void clear(){
		mEnabled=false;
		mCenterLat=0.0;
		mCenterLng=0.0;
		mNorthLat=0.0;
		mSouthLat=0.0;
		mEastLng=0.0;
		mWestLng=0.0;
		mDistanceEW=0.0f;
		mDistanceNS=0.0f;
		mRDegree=0.0;
		mAddress=null;
		mStartTime=0L;
	}
	    

	// 本体を記述内容として返す。
	// Parcelableでは特殊なフラグを持つ、物以外ではこれは常に 0 を返す。
	@Override
	public int describeContents() {
		return 0;
	}

	// 実際のデータ書き込みは、この呼び出しで行う
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in Scope(Parcel); adding or moving a field
		// means changing both.
		dest.writeDouble(mCenterLat);
		dest.writeDouble(mCenterLng);
		dest.writeDouble(mNorthLat);
		dest.writeDouble(mSouthLat);
		dest.writeDouble(mEastLng);
		dest.writeDouble(mWestLng);
		dest.writeDouble(mRDegree);
		dest.writeFloat(mDistanceEW);
		dest.writeFloat(mDistanceNS);
		dest.writeString(mAddress);
		dest.writeLong(mStartTime);
		// The flag is written last, as a one-element boolean array.
		dest.writeBooleanArray(new boolean[] { mEnabled });
	}

	// Parcelから復元する
	public Scope(Parcel in) {
		mCenterLat=in.readDouble();
		mCenterLng=in.readDouble();
		mNorthLat=in.readDouble();
		mSouthLat=in.readDouble();
		mEastLng=in.readDouble();
		mWestLng=in.readDouble();
		mRDegree=in.readDouble();
		mDistanceEW=in.readFloat();
		mDistanceNS=in.readFloat();
		mAddress=in.readString();
		mStartTime=in.readLong();
		// The one-element array matches the one written by writeToParcel.
		boolean val[]=new boolean[1];
		in.readBooleanArray(val);
		mEnabled=val[0];
	}

	public static final Parcelable.Creator<Scope> CREATOR = new Parcelable.Creator<Scope>() {
		@Override
		public Scope createFromParcel(Parcel in) {
			// Parcelからオブジェクトを作成して返す
			return new Scope(in);
		}

		@Override
		public Scope[] newArray(int size) {
			// 第一引数 size はもったいなくも、
			// newArray で作られる配列 T[] のサイズ
			return new Scope[size];
		}
	};

	@Override
	protected Scope clone() {
		Scope scope = null;
		try {
			// Scope implements Cloneable, so super.clone does not throw here; the copy shares the
			// address String and copies every primitive field.
			scope = (Scope) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return scope;
	}
}
