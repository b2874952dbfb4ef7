/*
 * Shows an AlertDialog whose content is carried entirely in the fragment's argument Bundle, so the
 * framework can rebuild it after recreation. Builder writes the keys and onCreateDialog reads them
 * back. Button, item and cancel events go to a MyDialogListener found on the target fragment, else
 * on the host activity, else to a no-op. Each event carries the fragment tag and the caller's
 * params Bundle, so one listener can tell several dialogs apart.
 */
package com.minenia.picturebbs.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

public final class MyDialogFragment extends DialogFragment {
	/**
	 * For button clicks, which is a DialogInterface button constant; for list clicks it is the
	 * item index. isChecked is only meaningful for multi-choice items and is false otherwise.
	 */
	public interface MyDialogListener{
		public void onDialogClicked(String tag, Bundle args, int which, boolean isChecked);
		public void onDialogCancelled(String tag, Bundle args);
	}

	/**
	 * Resolved in onCreateDialog, so onCancel relies on the dialog having been created first.
	 */
	private MyDialogListener mListener;
	/**
	 * The caller's Bundle, handed back unchanged in every click callback; it is null when none was
	 * set.
	 */
	private Bundle mMyParams;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// The target fragment is checked before the activity, so a dialog launched from a fragment
		// reports to that fragment even when the activity also implements the interface.
		if(getTargetFragment()!=null && getTargetFragment() instanceof MyDialogListener){
			mListener = (MyDialogListener)getTargetFragment();
		}else if(getActivity() instanceof MyDialogListener){
			mListener = (MyDialogListener)getActivity();
		}else{
			//omit the MyDialogListener, use default empty listener.
			mListener = new MyDialogListener(){
				public void onDialogClicked(String tag, Bundle args, int which, boolean isChecked){}
				public void onDialogCancelled(String tag, Bundle args){}
			};
		}
		DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked){
				mListener.onDialogClicked(MyDialogFragment.this.getTag(), mMyParams, which, isChecked);
			}
		};
		// Shared by all three buttons and by plain or single-choice items; the which value tells
		// them apart.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				mListener.onDialogClicked(MyDialogFragment.this.getTag(), mMyParams, which, false);
			}
		};
		Bundle args = getArguments();
		if(args.containsKey("params"))
			mMyParams = args.getBundle("params");

		AlertDialog.Builder adBuilder = new AlertDialog.Builder(this.getActivity());

		if(args.containsKey("icon"))
			adBuilder.setIcon(args.getInt("icon"));

		// Each pair prefers the resource id over the literal string, matching what Builder stored.
		if(args.containsKey("title_id"))
			adBuilder.setTitle(args.getInt("title_id"));
		else if(args.containsKey("title"))
			adBuilder.setTitle(args.getString("title"));

		if(args.containsKey("message_id"))
			adBuilder.setMessage(args.getInt("message_id"));
		else if(args.containsKey("message"))
			adBuilder.setMessage(args.getString("message"));

		if(args.containsKey("positive_text_id"))
			adBuilder.setPositiveButton(args.getInt("positive_text_id"), listener);
		else if(args.containsKey("positive_text"))
			adBuilder.setPositiveButton(args.getString("positive_text"), listener);

		if(args.containsKey("negative_text_id"))
			adBuilder.setNegativeButton(args.getInt("negative_text_id"), listener);
		else if(args.containsKey("negative_text"))
			adBuilder.setNegativeButton(args.getString("negative_text"), listener);

		if(args.containsKey("neutral_text_id"))
			adBuilder.setNeutralButton(args.getInt("neutral_text_id"), listener);
		else if(args.containsKey("neutral_text"))
			adBuilder.setNeutralButton(args.getString("neutral_text"), listener);

		// Only one item style applies: multi-choice wins, then single-choice, then items by
		// resource id, then a plain string array. For example, setSingleChoiceItems(names, 2)
		// stores items and checked_item=2, so the second branch shows names with the third row
		// selected.
		if(args.containsKey("checked_items"))
			adBuilder.setMultiChoiceItems(args.getStringArray("items"), args.getBooleanArray("checked_items"), multiChoiceListener);
		else if(args.containsKey("checked_item"))
			adBuilder.setSingleChoiceItems(args.getStringArray("items"), args.getInt("checked_item"), listener);
		else if(args.containsKey("items_id"))
			adBuilder.setItems(args.getInt("items_id"), listener);
		else if(args.containsKey("items"))
			adBuilder.setItems(args.getStringArray("items"), listener);

		return adBuilder.create();
	}
	@Override
	public void onCancel(DialogInterface dialog){
		// Reads params again from the arguments rather than from mMyParams; both are the same
		// Bundle when one was set.
		mListener.onDialogCancelled(this.getTag(), getArguments().getBundle("params"));
	}

	/**
	 * Collects dialog settings and turns them into an argument Bundle in create(). The value -1
	 * marks an unset int, so an icon, resource id or checked item of -1 cannot be passed.
	 */
	public static class Builder {
		private int mIcon = -1;
		private String mTitle;
		private String mMessage;
		private String mPositiveText;
		private String mNegativeText;
		private String mNeutralText;
		private String[] mItems;
		private int mCheckedItem = -1;
		private boolean[] mCheckedItems;
		/**
		 * Defaults to true in the constructor. When false, the fragment is made non-cancelable, so
		 * back presses and outside touches do not cancel it.
		 */
		private boolean mCancelable;
		private Bundle mParams;
		private Fragment mTargetFragment;
		private int mRequestCode;

		private int mTitleId = -1;
		private int mMessageId = -1;
		private int mPositiveTextId = -1;
		private int mNegativeTextId = -1;
		private int mNeutralTextId = -1;
		private int mItemsId = -1;

		public Builder(){
			mCancelable = true;
		}
		public Builder setIcon(int icon){
			mIcon = icon;
			return this;
		}
		public Builder setTitle(String title){
			mTitle = title;
			return this;
		}
		public Builder setTitle(int titleId){
			mTitleId = titleId;
			return this;
		}
		public Builder setMessage(String message){
			mMessage = message;
			return this;
		}
		public Builder setMessage(int messageId){
			mMessageId = messageId;
			return this;
		}
		public Builder setPositiveText(String positiveText){
			mPositiveText = positiveText;
			return this;
		}
		public Builder setPositiveText(int positiveTextId){
			mPositiveTextId = positiveTextId;
			return this;
		}
		public Builder setNegativeText(String negativeText){
			mNegativeText = negativeText;
			return this;
		}
		public Builder setNegativeText(int negativeTextId){
			mNegativeTextId = negativeTextId;
			return this;
		}
		public Builder setNeutralText(String neutralText){
			mNeutralText = neutralText;
			return this;
		}
		public Builder setNeutralText(int neutralTextId){
			mNeutralTextId = neutralTextId;
			return this;
		}
		public Builder setItems(String[] items){
			mItems = items;
			return this;
		}
		public Builder setItems(int itemsId){
			mItemsId = itemsId;
			return this;
		}
		/**
		 * Shares mItems with setItems and setMultiChoiceItems, so the last of these calls decides
		 * the strings, while any checked state set earlier is kept.
		 */
		public Builder setSingleChoiceItems(String[] items, int checkedItem){
			mItems = items;
			mCheckedItem = checkedItem;
			return this;
		}
		public Builder setMultiChoiceItems(String[] items, boolean[] checkedItems){
			mItems = items;
			mCheckedItems = checkedItems;
			return this;
		}
		public Builder setCancelable(boolean cancelable){
			mCancelable = cancelable;
			return this;
		}
		public Builder setParams(Bundle params){
			mParams = params;
			return this;
		}
		public Builder setTargetFragment(Fragment targetFragment, int requestCode){
			mTargetFragment = targetFragment;
			mRequestCode = requestCode;
			return this;
		}
		/**
		 * Only values that were set become keys, and an id beats its string. Empty button labels
		 * are dropped, but an empty title or message is still stored as long as it is not null.
		 */
		public MyDialogFragment create(){
			MyDialogFragment f = new MyDialogFragment();
			if(mTargetFragment!=null)
				f.setTargetFragment(mTargetFragment, mRequestCode);

			Bundle args = new Bundle();
			if(mIcon != -1)
				args.putInt("icon", mIcon);
			if(mTitleId != -1)
				args.putInt("title_id", mTitleId);
			else if(mTitle!=null)
				args.putString("title", mTitle);
			if(mMessageId != -1)
				args.putInt("message_id", mMessageId);
			else if(mMessage!=null)
				args.putString("message", mMessage);
			if(mPositiveTextId != -1)
				args.putInt("positive_text_id", mPositiveTextId);
			else if(!TextUtils.isEmpty(mPositiveText))
				args.putString("positive_text", mPositiveText);
			if(mNegativeTextId != -1)
				args.putInt("negative_text_id", mNegativeTextId);
			else if(!TextUtils.isEmpty(mNegativeText))
				args.putString("negative_text", mNegativeText);
			if(mNeutralTextId != -1)
				args.putInt("neutral_text_id", mNeutralTextId);
			else if(!TextUtils.isEmpty(mNeutralText))
				args.putString("neutral_text", mNeutralText);
			if(mItemsId!=-1)
				args.putInt("items_id", mItemsId);
			else if(mItems!=null)
				args.putStringArray("items", mItems);
			// Both checked keys can be written; onCreateDialog then uses checked_items and ignores
			// checked_item.
			if(mCheckedItem!=-1)
				args.putInt("checked_item", mCheckedItem);
			if(mCheckedItems!=null)
				args.putBooleanArray("checked_items", mCheckedItems);
			if(mParams!=null)
				args.putBundle("params",mParams);

			f.setCancelable(mCancelable);
			f.setArguments(args);
			return f;
		}
	}
}
