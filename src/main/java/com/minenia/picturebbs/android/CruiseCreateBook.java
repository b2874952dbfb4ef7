/*
 * Makes sure an account has both of the app's books, the share book and the location-mark book,
 * identified by template ID. exec fetches the book list, and checkBook picks out the two IDs. If
 * either is missing, createBook issues one create request at a time, chaining through
 * createBookSub until both IDs are set. Callers subclass to override ResultOK and ResultError,
 * then construct, call setParam and call exec. Each reply's token replaces mToken so the next
 * request sends the newest one.
 */
package com.minenia.picturebbs.android;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.minenia.lib.ApiCreateBook;
import com.minenia.lib.ApiGetBookList;
import com.minenia.lib.BookData;
import com.evrofen.lib.base.Log;

import java.util.List;

public class CruiseCreateBook {
	
	private Context mContext;
	
	private int mDevFlag = 0;
	private RequestQueue mQueue;
	
	private String mToken;
	private String mTag;
	private String mAccountId;
	private String mBookOwnerId;
	private int mThemeId;
	private int mShareBookId;
	private int mLMarkBookId;
	
	private ApiGetBookList apiGetBookList;
	
	private ApiCreateBook apiCreateBook;
	
	/**
	 * ブック作成API
	 * 
	 * @param context
	 * @param devFlag 0RELEASE 1DEV
	 */
	public CruiseCreateBook ( Context context, int devFlag ) {
		mContext = context;
		mDevFlag = devFlag;
		// Errors from the list request go to this object's ResultError, so subclasses see one
		// failure path for both list and create calls.
		apiGetBookList = new ApiGetBookList(context, mDevFlag){
			@Override
			protected void ResultOK(
					String token,
					String bookOwnerId,
					List<BookData> list) {

				mToken = token;
				// 取得後に登録処理
				checkBook( list );
			}

			@Override
			protected void ResultError(
					String token,
					int errorCd,
					String errorMsg) {
				
				CruiseCreateBook.this.ResultError(token, errorCd, errorMsg);
			}
		};
	}
	
	/**
	 * パラメータ指定
	 * 
	 * @param     accountId
	 * @param     bookOwnerId
	 * @param     themeId
	 * @return this
	 */
	public CruiseCreateBook setParam(String accountId, String bookOwnerId, int themeId) {
		mAccountId = accountId;
		mBookOwnerId = bookOwnerId;
		mThemeId = themeId;
		// mAccountId and mThemeId are reused later by createBookSub; mBookOwnerId is used only by
		// the list request.
		apiGetBookList.setParam(mAccountId, mBookOwnerId, mThemeId);
		return this;
	}

	/**
	 * 実行
	 * 
	 * @param queue
	 * @param token
	 * @param tag
	 */
	public void exec(RequestQueue queue, String token, String tag) {
		// Queue and tag are kept because the create requests issued later run on the same queue
		// with the same tag.
		mQueue = queue;
		mToken = token;
		mTag = tag;
		
		apiGetBookList.exec(mQueue, mToken, mTag);
	}

	/**
	 * ブック一覧に2種類のブックがあるか確認
	 * 
	 * @param list
	 */
	private void checkBook(List<BookData> list) {
		// If several books share a template, the last one in the list wins.
		mShareBookId = 0;
		mLMarkBookId = 0;
		
		for (BookData book : list) {
			if (CruiseConfig.CRUISE_SHARE_BOOK_TPL.equals(book.mBookTmplId)) {
				mShareBookId = book.mBookId;
			}
			if (CruiseConfig.CRUISE_LMARK_BOOK_TPL.equals(book.mBookTmplId)) {
				mLMarkBookId = book.mBookId;
			}
		}
		// Example: the list holds a share book with ID 12 but no location-mark book. mLMarkBookId
		// stays 0, so createBook runs, and createBookSub skips the share book and creates the
		// location-mark book.
		if (mShareBookId <= 0 || mLMarkBookId <= 0) {
			// 登録実行(片方でも無ければ)
			createBook();
		} else {
			// 完了[ブックIDでログインパラメータ等保存]
			ResultOK(mToken, mShareBookId, mLMarkBookId);
		}
	}
	
	private void createBook() {
		// One ApiCreateBook is reused for both creations; setParam replaces its parameters before
		// each exec.
		apiCreateBook = new ApiCreateBook(mContext, mDevFlag){

			@Override
			protected void ResultOK(
					String token,
					String bookTmplId,
					int bookId) {

				Log.d("CREATE BOOK "+bookTmplId, bookId);
				// The next request and the final report use the token this reply returned.
				mToken = token;
				if (CruiseConfig.CRUISE_SHARE_BOOK_TPL.equals(bookTmplId)) {
					mShareBookId = bookId;
				} else if (CruiseConfig.CRUISE_LMARK_BOOK_TPL.equals(bookTmplId)) {
					mLMarkBookId = bookId;
				}
				// Re-entering picks the next ID still at 0 or reports completion, so at most two
				// create requests run, one after the other.
				createBookSub(); // 再度起動
			}

			@Override
			protected void ResultError(
					String token,
					int errorCd,
					String errorMsg) {

				CruiseCreateBook.this.ResultError(token, errorCd, errorMsg);
			}
		};
		// 起動
		createBookSub();
	}
	
	private void createBookSub() {
		
		if (mShareBookId == 0) {
			// ブック登録（共有用）
			apiCreateBook.setParam(
					mAccountId, mThemeId,
					CruiseConfig.CRUISE_SHARE_BOOK_TPL,
					3, // 共有編集
					mContext.getString(R.string.book_title_00180002),
					mContext.getString(R.string.book_description_00180002));
			apiCreateBook.exec(mQueue, mToken, mTag);
		} else if (mLMarkBookId == 0) {
			// ブック登録（マーカー用）
			apiCreateBook.setParam(
					mAccountId, mThemeId,
					CruiseConfig.CRUISE_LMARK_BOOK_TPL,
					3, // 共有編集
					mContext.getString(R.string.book_title_00180003),
					mContext.getString(R.string.book_description_00180003));
			apiCreateBook.exec(mQueue, mToken, mTag);
		} else {
			// 完了[ブックIDでログインパラメータ等保存]
			ResultOK(mToken, mShareBookId, mLMarkBookId);
		}
	}

	/**
	 * 終了通知
	 * 
	 * @param token Token
	 * @param shareBookId
	 * @param lmarkBookId
	 */
	protected void ResultOK(String token, int shareBookId, int lmarkBookId) {
		// implements
	}

	/**
	 * 失敗通知
	 * 
	 * @param token Token
	 * @param errorCd
	 * @param errorMsg
	 */
	protected void ResultError(String token, int errorCd, String errorMsg) {
		// implements
	}
}
