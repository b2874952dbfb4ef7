/*
 * Holds one book's data in public mutable fields; the constructor calls Clear, so a new object
 * starts with zeros and empty strings.
 */
package com.minenia.lib;

public class BookData {
	public int mBookId;
	public int mOrderNo;
	public String mOwnerId;
	public String mtitle;
	public String mDetail;
	public String mOwnerName;
	public String mColorContainer;
	public String mBookTmplId;
	public int mRentalCount;
	public int mRentalMaleCount;
	public int mRentalFemaleCount;
	public String mRentalUsers;
	public int mShareType;
	public String mLockInfo;
	public String mThumbnail;
	

	public BookData(){
		Clear();
	}
	
	/**
	 * Resets every field to 0 or an empty string, never null, so readers need no null checks on a
	 * fresh or reused instance.
	 */
	public void Clear(){
		this.mBookId		= 0;
		this.mOrderNo		= 0;
		this.mOwnerId		= "";
		this.mtitle			= "";
		this.mDetail		= "";
		this.mOwnerName		= "";
		this.mColorContainer= "";
		this.mBookTmplId	= "";
		this.mRentalCount	= 0;
		this.mRentalMaleCount	= 0;
		this.mRentalFemaleCount	= 0;
		this.mRentalUsers	= "";
		this.mShareType		= 0;
		this.mLockInfo		= "";
		this.mThumbnail		= "";
	}
}
