/*
 * Fetches and shows the signed-in user's account details inside the StartActivity flow. Its ids,
 * theme, token and dev flag come from saved state or the fragment arguments. On each start it
 * sends a user-info request through the host's queue. The request callbacks store the phone number
 * and mail, render the labels and buttons, and report a ResParam to the host. The host must be a
 * StartActivity that implements ShowUIFragmentListener, because onAttach and getAccountInfo cast
 * it to both.
 */
package com.minenia.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.Locale;

public class ShowUIFragment extends Fragment {

	/**
	 * Status codes passed to updateView; STATUS_CANCEL is rendered the same way as STATUS_ERROR.
	 */
	private static final int STATUS_DONE = 1; // ok
	private static final int STATUS_ERROR = 2; // ng
	private static final int STATUS_CANCEL = 3;
	private int mDevFlag = 0;
	private int mThemeId;
	private String mToken;
	private String mMineniaId;
	private String mLoginId;
	private String mIdPhone;
	private String mIdMail;
	private TextView mTxtAccount;
	private TextView mTxtAccountMsg;
	private TextView mBtnClose;
	private TextView mBtnSetupAccount;
	private View mDivider;

	/**
	 * Set in onAttach by casting the host; a host without ShowUIFragmentListener fails there with
	 * a ClassCastException.
	 */
	private ShowUIFragmentListener mListener;

	public static Fragment createInstance(Bundle bundle) {
		Fragment fm = new ShowUIFragment();
		fm.setArguments(bundle);
		return fm;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (ShowUIFragmentListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields across configuration changes and skips this
		// onCreate, so the branches below run only for a fresh or restored instance.
		setRetainInstance(true);
		// Saved state takes priority over the arguments; both use the keys written by
		// onSaveInstanceState and by StartActivity.getFragmentArgs.
		if (savedInstanceState != null) {
			// onSaveInstanceで保存した情報を復旧する
			mLoginId = savedInstanceState.getString("KEY_LOGIN_ID");
			mMineniaId = savedInstanceState
					.getString("KEY_MINENIA_ID");
			mThemeId = savedInstanceState.getInt("KEY_THEME_ID", 0);
			mToken = savedInstanceState.getString("KEY_TOKEN");
			mDevFlag = savedInstanceState.getInt("KEY_DEV_FLAG", 0);
		} else {

			Bundle bundle = getArguments();
			if (bundle != null) {
				mLoginId = bundle.getString("KEY_LOGIN_ID");
				mMineniaId = bundle.getString("KEY_MINENIA_ID");
				mThemeId = bundle.getInt("KEY_THEME_ID", 0);
				mToken = bundle.getString("KEY_TOKEN");
				mDevFlag = bundle.getInt("KEY_DEV_FLAG", 0);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_userinfo, container,
				false);

		mTxtAccount = (TextView) view.findViewById(R.id.txtAccountId);
		mTxtAccountMsg = (TextView) view.findViewById(R.id.txtUiMsg);
		mBtnClose = (TextView) view.findViewById(R.id.txtUiCloseBtn);
		mBtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onShowUICloseListener();
			}
		});
		mBtnSetupAccount = (TextView) view.findViewById(R.id.txtUiReSetBtn);
		mBtnSetupAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onShowUISetupListener();
			}
		});
		mDivider = view.findViewById(R.id.dividerUiBtn);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back from the background refetches the account and shows
		// the host's overlay again.
		getAccountInfo();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("KEY_LOGIN_ID", mLoginId);
		outState.putString("KEY_MINENIA_ID", mMineniaId);
		outState.putInt("KEY_THEME_ID", mThemeId);
		outState.putString("KEY_TOKEN", mToken);
		outState.putInt("KEY_DEV_FLAG", mDevFlag);
	}

	/**
	 * Nothing is sent while detached, when getActivity() is null. addRequest disables the
	 * container and shows the overlay; onShowUIGetInfoListener in the host hides it when either
	 * callback fires.
	 */
	private void getAccountInfo() {
		StartActivity sActivity = (StartActivity) getActivity();
		if (sActivity != null) {
			ApiGetUserInfo api = new ApiGetUserInfo(getActivity(), mDevFlag) {

				@Override
				protected void ResultOK(String token, UserData userData) {
					// Stored before updateView because updateView reads these fields, not the
					// response.
					mIdPhone = userData.phoneNo;
					mIdMail = userData.email;
					updateView(STATUS_DONE);

					// The token returned by the API is passed on, and the host keeps it as its
					// current token for later pages.
					ResParam rp = new ResParam("ok", mMineniaId, mThemeId,
							token, null, mLoginId, 0, null);
					mListener.onShowUIGetInfoListener(rp);
				}

				@Override
				protected void ResultError(String token, int errCd,
						String errMsg) {
					updateView(STATUS_ERROR);

					ResParam rp = new ResParam("error", mMineniaId, mThemeId,
							token, null, mLoginId, errCd, errMsg);
					mListener.onShowUIGetInfoListener(rp);
				}
			};
			api.setParam(mMineniaId, mThemeId);
			JsonBasicRequest request = api
					.makeRequest(mToken, StartActivity.TAG_REQUEST);
			sActivity.addRequest(request);
		}
	}

	/**
	 * Builds the account label, message and setup-button text from the stored fields. It must run
	 * after onCreateView, because it writes to the views found there.
	 */
	private void updateView(int status) {
		String id = null;
		String msg = null;
		String bt = getString(R.string.minenia_lib_start_ui_setui_btn);
		switch (status) {
		case STATUS_DONE:
			// If reading the SIM country throws, simCountryCd stays null and the phone number is
			// shown unformatted.
			String simCountryCd = null;
			try {
				TelephonyManager tm = (TelephonyManager) getActivity()
						.getSystemService(Context.TELEPHONY_SERVICE);
				simCountryCd = tm.getSimCountryIso().toUpperCase(
						Locale.US);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (simCountryCd != null) {
				mIdPhone = FormatUtils326.e164toPhoneNo(mIdPhone,
						simCountryCd);
			}			
		
			// Mail and phone are joined with "or" on separate lines. For example, mail M and phone
			// P give "M\nor\nP", phone alone gives "P", and the setup button and divider are
			// hidden.
			if (!TextUtils.isEmpty(mIdMail)
					|| !TextUtils.isEmpty(mIdPhone)) {
				msg = getString(R.string.minenia_lib_start_ui_msg_account_done);
				if (!TextUtils.isEmpty(mIdMail)) {
					id = mIdMail;
				}
				if (!TextUtils.isEmpty(mIdPhone)) {
					if (id != null) {
						id += "\nor\n";
					}
					id = (id == null) ? mIdPhone : id + mIdPhone;
				}
				mBtnSetupAccount.setVisibility(View.GONE);
				mDivider.setVisibility(View.GONE);
			} else {
				// With no mail or phone, an empty login id means no account exists. Otherwise the
				// account exists but is not authenticated, and the button gets the re-setup label.
				if (TextUtils.isEmpty(mLoginId)) {
					msg = getString(R.string.minenia_lib_start_ui_msg_account_null);
					id = getString(R.string.minenia_lib_start_ui_account_null);
					mBtnSetupAccount.setVisibility(View.VISIBLE);
					mDivider.setVisibility(View.VISIBLE);

				} else {
					msg = getString(R.string.minenia_lib_start_ui_msg_account_not_auth);
					id = getString(R.string.minenia_lib_start_ui_account_not_auth);
					bt = getString(R.string.minenia_lib_start_ui_re_setui_btn);
					mBtnSetupAccount.setVisibility(View.VISIBLE);
					mDivider.setVisibility(View.VISIBLE);
				}
			}
			break;
		// The id text is cleared and the setup button hidden, while the divider keeps its previous
		// visibility.
		case STATUS_ERROR:
		case STATUS_CANCEL:
			msg = getString(R.string.minenia_lib_start_ui_msg_account_error);
			id = "";
			mBtnSetupAccount.setVisibility(View.GONE);
			break;
		}

		mTxtAccount.setText(id);
		mTxtAccountMsg.setText(msg);
		// The label is set even when the button is hidden, so it is already correct if a later
		// call shows it again.
		mBtnSetupAccount.setText(bt);
	}

	/**
	 * Implemented by the host; the three calls report the fetch result, the close button and the
	 * setup button.
	 */
	public interface ShowUIFragmentListener {
		public void onShowUIGetInfoListener(ResParam res);

		public void onShowUICloseListener();

		public void onShowUISetupListener();
	}
}
