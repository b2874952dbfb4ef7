/*
 * Runs the account-creation screen: it reads its settings, shows a form for phone number,
 * phone-or-email or email sign-up, checks the input, posts it to the server and reports the
 * outcome to the hosting activity through CreateFragmentListener. onCreate loads the settings from
 * the arguments or the saved bundle and reads the device line number, falling back to email mode
 * when that number is empty. onCreateView builds the form for the current mode and chooses between
 * the form and the message panel from mFin. The create button runs createAccount, which validates
 * the input and calls apiCreateAccount. Its response handler sets mFin and mRp and then either
 * notifies the listener or shows the message panel. The host must implement the listener and be a
 * StartActivity for the request to be queued.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CreateFragment extends Fragment {
	/**
	 * The bundle carries KEY_APP_ID, KEY_MODE, KEY_UA and KEY_DEV_FLAG, which onCreate reads. A
	 * missing mode defaults to phone login and a missing dev flag to 0.
	 */
	public static Fragment createInstance(Bundle b) {
		Fragment fm = new CreateFragment();
		fm.setArguments(b);
		return fm;
	}

	// Activity側Listener
	public interface CreateFragmentListener {
		/**
		 * Called after a phone sign-up that returned a token, after any server result other than
		 * ok, and after a network failure, so callers must check the result and error code inside
		 * rp.
		 */
		public void onCreateFinishListener(ResParam rp);
		public void onCreateCancelListener();
		/**
		 * Called with no argument once the message panel is visible. The ResParam waits in mRp
		 * until the OK button passes it on.
		 */
		public void onCreateMailMsgListener();
		public void onCreateToLoginListener(ResParam rp);
	}

	/**
	 * These two keys are only for the saved bundle. The other settings use literal keys shared
	 * with the argument bundle.
	 */
	private static final String KEY_RP = "RP";
	private static final String KEY_FIN = "FIN";

	// Activity
	private CreateFragmentListener mListener;
	private String mAppId;
	private int mMode;
	private String mUA;
	/**
	 * Filled only from TelephonyManager in onCreate and never saved, so it is read again on every
	 * onCreate.
	 */
	private String mDevicePhoneNo = null;
	private String mSimCountryCd = null;
	/**
	 * A value above 0 makes apiCreateAccount use the development host instead of production.
	 */
	private int mDevFlag = 0;

	// フォーム
	private LinearLayout mLoCreate;
	private LinearLayout mLoMsg;

	private EditText mEdLoginId;
	private EditText mEdLoginPwd1;
	private EditText mEdLoginPwd2;
	private TextView mTxtIdLabel;
	private TextView mTxtLoginId;
	private TextView mTxtCreateMsg;
	private TextView mTxtCreatedTitle;
	private TextView mTxtCreatedMsg;
	private TextView mTxtIdErr;
	private TextView mTxtPwdErr;

	private TextView mBtnCancel;
	private TextView mBtnCreate;
	private TextView mBtnMailMsgOK;

	/**
	 * Set true by any ok response. It makes a rebuilt view show the message panel instead of the
	 * form.
	 */
	private boolean mFin;
	private ResParam mRp;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement CreateFragmentListener.
		mListener = (CreateFragmentListener) activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//フラグメント保持
		setRetainInstance(true);
		//引数読み込み
		if (savedInstanceState != null) {
			mAppId = savedInstanceState.getString("KEY_APP_ID");
			mMode = savedInstanceState.getInt("KEY_MODE", ApiConfig.MODE_CREATE_PHONE_LOGIN);
			mUA = savedInstanceState.getString("KEY_UA");
			mDevFlag = savedInstanceState.getInt("KEY_DEV_FLAG", 0);
			// The saved bundle wins over the arguments. Restoring mRp lets the OK button still
			// hand over the server result.
			mFin = savedInstanceState.getBoolean(KEY_FIN, false);
			mRp = savedInstanceState.getParcelable(KEY_RP);
		}
		else {
			mFin = false;
			Bundle b = getArguments();
			if (b != null) {
				mAppId = b.getString("KEY_APP_ID");
				mMode = b.getInt("KEY_MODE", ApiConfig.MODE_CREATE_PHONE_LOGIN);
				mUA = b.getString("KEY_UA");
				mDevFlag = b.getInt("KEY_DEV_FLAG", 0);
				mRp = null;
			}
		}

        // Only the two phone modes read the device number. In email mode both fields stay null.
        if ((mMode == ApiConfig.MODE_CREATE_PHONE_LOGIN) || (mMode == ApiConfig.MODE_CREATE_PHONE_EMAIL_LOGIN)) {
			try {
				TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				mDevicePhoneNo = tm.getLine1Number();
				// Any exception here, such as a missing permission or a null ISO code, clears both
				// values, which leads to the email fallback below.
				mSimCountryCd = tm.getSimCountryIso().toUpperCase(Locale.US);
			}
			catch (Exception e) {
				e.printStackTrace();
				mDevicePhoneNo = null;
				mSimCountryCd = null;
			}
			// 電話番号が取れない場合はメールアドレスで登録
			if (TextUtils.isEmpty(mDevicePhoneNo)) {
		        // The changed mode is what onSaveInstanceState stores. A phone-or-email request on
		        // a device with no readable number therefore stays in email mode after a restore.
		        mMode = ApiConfig.MODE_CREATE_EMAIL_LOGIN;
			}
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_create, container, false);

        mLoCreate = (LinearLayout) view.findViewById(R.id.loCreateDialog);
        mLoMsg = (LinearLayout) view.findViewById(R.id.loCreatedMsgDialog);

        mEdLoginId = (EditText) view.findViewById(R.id.edLoginId);
        mEdLoginPwd1 = (EditText) view.findViewById(R.id.edLoginPwd1);
        mEdLoginPwd2 = (EditText) view.findViewById(R.id.edLoginPwd2);
        mTxtIdLabel = (TextView) view.findViewById(R.id.txtIdLabel);
        mTxtLoginId = (TextView) view.findViewById(R.id.txtLoginId);
        mTxtIdErr = (TextView) view.findViewById(R.id.txtErrLoginId);
        mTxtPwdErr = (TextView) view.findViewById(R.id.txtErrLoginPwd);
        mTxtCreateMsg = (TextView) view.findViewById(R.id.txtCreateMsg);
        mTxtCreatedTitle = (TextView) view.findViewById(R.id.txtCreatedMsgTitle);
        mTxtCreatedMsg = (TextView) view.findViewById(R.id.txtCreatedMsg);

        if (mFin) {
            mLoCreate.setVisibility(View.GONE);
            mLoMsg.setVisibility(View.VISIBLE);
        }
        else {
            mLoCreate.setVisibility(View.VISIBLE);
            mLoMsg.setVisibility(View.GONE);
        }

        if (mMode == ApiConfig.MODE_CREATE_EMAIL_LOGIN) {
        	// メールアドレス
            mTxtCreateMsg.setText(R.string.minenia_lib_start_create_msg_email);
	        mTxtIdLabel.setText(R.string.minenia_lib_start_create_email);
	        mTxtLoginId.setVisibility(View.GONE);
	        mEdLoginId.setVisibility(View.VISIBLE);
	    }
        else if (mMode == ApiConfig.MODE_CREATE_PHONE_EMAIL_LOGIN) {
        	// 電話番号またはメールアドレスを入力
	        mTxtIdLabel.setText(R.string.minenia_lib_start_login_id);
	        mTxtCreateMsg.setText(R.string.minenia_lib_start_create_msg);
	        mTxtLoginId.setVisibility(View.GONE);
	        mEdLoginId.setVisibility(View.VISIBLE);
	        // The field is prefilled with the device number. The user may keep it, type another
	        // number, or type an email; createAccount tells these apart.
	        mEdLoginId.setText(mDevicePhoneNo);
	        mEdLoginPwd1.requestFocusFromTouch();
        }
        else {
        	// 電話番号とパスワード
            mTxtCreateMsg.setText(R.string.minenia_lib_start_create_msg);
	        mTxtIdLabel.setText(R.string.minenia_lib_start_create_phone);
	        mEdLoginId.setVisibility(View.GONE);
	        // In phone-only mode the number is shown read-only, and createAccount uses
	        // mDevicePhoneNo rather than any typed text.
	        mTxtLoginId.setText(mDevicePhoneNo);
	        mTxtLoginId.setVisibility(View.VISIBLE);
	        mEdLoginPwd1.requestFocusFromTouch();
        }

        mBtnCancel = (TextView) view.findViewById(R.id.txtCancelBtn);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.onCreateCancelListener();
			}
		});

        mBtnCreate = (TextView) view.findViewById(R.id.txtCreateBtn);
        mBtnCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createAccount();
			}
		});

        mBtnMailMsgOK = (TextView) view.findViewById(R.id.txtMailMsgOK);
        mBtnMailMsgOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This button sits on the message panel, which is shown only after an ok response
				// has set mRp.
				mListener.onCreateToLoginListener(mRp);
			}
		});

		return view;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("KEY_APP_ID", mAppId);
		outState.putInt("KEY_MODE", mMode);
		outState.putString("KEY_UA", mUA);
		outState.putInt("KEY_DEV_FLAG", mDevFlag);
		outState.putBoolean(KEY_FIN, mFin);
		outState.putParcelable(KEY_RP, mRp);
	}

	/**
	 * POST parameter names used by apiCreateAccount.
	 */
	private static final String KEY_PHONE_NO = "telephone_number";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_FLAG = "flag";

	/* アカウントの作成 */
    private void createAccount() {
        // Each error is appended with a leading newline, and the first newline is stripped later
        // so the messages stack one per line.
        String errMsgId = "";	//IDエラー
        String errMsgPw = "";	//PWエラー
        String pn = "";
        String em = "";
        // Sent as the flag parameter. It is 1 when the request registers a phone number and 0 for
        // an email registration.
        int authFlag = 0;

        String pwd1 = mEdLoginPwd1.getText().toString();
        String pwd2 = mEdLoginPwd2.getText().toString();

        // PW未入力
        if (TextUtils.isEmpty(pwd1)) {
        	errMsgPw = errMsgPw + "\n" + getString(R.string.minenia_lib_start_ERR_PWD1_NULL);
        }
        else {
        	// PW書式チェック
	        if (FormatUtils326.charCheck(pwd1, 3, ApiConfig.PWD_MIN, ApiConfig.PWD_MAX) != 0) {
	        	errMsgPw = errMsgPw + "\n" + getString(R.string.minenia_lib_start_ERR_PWD_FORMAT);
	        }
        }

        // PW未入力
        if (TextUtils.isEmpty(pwd2)) {
        	errMsgPw = errMsgPw + "\n" + getString(R.string.minenia_lib_start_ERR_PWD2_NULL);
        }
        else {
        	// パスワード不一致
	        if (!pwd2.equals(pwd1)) {
	        	errMsgPw = errMsgPw + "\n" + getString(R.string.minenia_lib_start_ERR_PWD_NOT_CORECT);
	        }
        }

        // Turns "\nA\nB" into "A\nB".
        if (errMsgPw.startsWith("\n")) {
        	errMsgPw = errMsgPw.substring(1);
        }

        if (mMode == ApiConfig.MODE_CREATE_PHONE_LOGIN) {
        	// 電話番号
	        pn = FormatUtils326.phoneNotoE164(mDevicePhoneNo, mSimCountryCd);
	        // A null from phoneNotoE164 means the device number could not be converted with the
	        // SIM country.
	        if (pn == null) {
	        	errMsgId = errMsgId + "\n" + getString(R.string.minenia_lib_start_ERR_PHONENO);
	        }
            authFlag = 1;
        }
        else {
	        if (mMode == ApiConfig.MODE_CREATE_PHONE_EMAIL_LOGIN) {
                em = mEdLoginId.getText().toString();
		        // 入力値の電話番号
		        String epn = FormatUtils326.phoneNotoE164(em, mSimCountryCd);
		        pn = FormatUtils326.phoneNotoE164(mDevicePhoneNo, mSimCountryCd);

		        if (epn == null) {
                    // メールアドレス
		        	if (TextUtils.isEmpty(em)) {
			        	errMsgId = errMsgId + "\n" + getString(R.string.minenia_lib_start_ERR_EMAIL_NULL);
			        }
			        else {
			            // MAILチェック
				        if (!FormatUtils326.emailCheck(em)) {
				        	errMsgId = errMsgId + "\n" + getString(R.string.minenia_lib_start_ERR_EMAIL_FORMAT);
				        }
			        }
                    // Clears pn so that an email registration sends only the email address.
                    pn = "";
		        }
		        else {
		        	// The typed number must convert to the same E.164 value as the device number,
		        	// so a local and an international spelling of the same line match. A match
		        	// registers by phone and clears em.
		        	if (epn.equals(pn)) {
                        authFlag = 1;
                        em = "";
		        	}
		        	else {
		            	errMsgId = errMsgId + "\n" + getString(R.string.minenia_lib_start_ERR_NOT_MATCH_PHONENO);
		        	}
		        }
	        }
	        else {
	        	em = mEdLoginId.getText().toString();

	        	// メールアドレス未入力
	        	if (TextUtils.isEmpty(em)) {
	        		errMsgId = errMsgId + "\n" + getString(R.string.minenia_lib_start_ERR_EMAIL_NULL);
	        	}
	        	else {
		            // MAILチェック
			        if (!FormatUtils326.emailCheck(em)) {
			        	errMsgId = errMsgId + "\n" + getString(R.string.minenia_lib_start_ERR_EMAIL_FORMAT);
			        }
	        	}
	        }
        }

        if (errMsgId.startsWith("\n")) {
        	errMsgId = errMsgId.substring(1);
        }

        // エラーなし
        if (TextUtils.isEmpty(errMsgId + errMsgPw)) {
            // 新規ユーザー作成
        	apiCreateAccount(mAppId, Encrypt.moriNumberEncode(pn), em, pwd1, authFlag, mDevFlag);
        }
        else {
        	// Each field shows only its own errors, and an empty string clears an older message.
        	mTxtIdErr.setText(errMsgId);
        	mTxtPwdErr.setText(errMsgPw);
        }
    }

	/**
     * アカウントの作成
     */
    private void apiCreateAccount(String appId, final String phone, final String email, String password, int authFlag, int devFlag) {
    	// Both hosts serve the same script, and the dev flag alone picks the host.
    	String url = ((devFlag > 0) ? "https://apps-dev.example/web/php/" : "https://apps.example/web/php/") + "app_account_create.php";

    	Map<String, String> params = new HashMap<String, String>();
    	params.put("app_id", appId);
    	params.put(KEY_PHONE_NO, phone);
    	params.put(KEY_EMAIL, email);
    	params.put(KEY_PASSWORD, password);
    	params.put(KEY_FLAG, String.valueOf(authFlag));

		// パスワードはログに出さない
		Map<String, String> logParams = new HashMap<String, String>(params);
		logParams.put(KEY_PASSWORD, "****");
		Log.d("Create Account Params", logParams);

        JsonBasicRequest req = new JsonBasicRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
	    		Log.d("Create Account Response", response);
        		int errorCd = 0;
        		String errorMsg = "";
	    		String result = JSONUtils326.getString(response, "result");
	    		if (result.equals("ok")) {
                    // Set for every ok response, including the phone path that goes straight to
                    // the finish callback.
                    mFin = true;

	    			String mineniaId = JSONUtils326.getString(response, "minenia_id");
	    			int themeId = JSONUtils326.getInt(response, "theme_id");
	    			String token = JSONUtils326.getString(response, "token");

                    // An empty email means a phone registration, because createAccount cleared em.
                    // With no token, the done message is shown and the listener is only told that
                    // the panel appeared. With a token, the flow finishes at once.
                    if (TextUtils.isEmpty(email)) {
                        mRp = new ResParam(result, mineniaId, themeId, token, null, null, errorCd, errorMsg);
                        if (TextUtils.isEmpty(token)) {
                            mTxtCreatedTitle.setText(R.string.minenia_lib_start_create_done_title);
                            mTxtCreatedMsg.setText(R.string.minenia_lib_start_create_done_msg);
                            mLoCreate.setVisibility(View.GONE);
                            mLoMsg.setVisibility(View.VISIBLE);
                            mListener.onCreateMailMsgListener();
                        }
                        else {
                            // 登録成功
                            mListener.onCreateFinishListener(mRp);
                        }
                    }
                    else {
                        // An email registration always ends on the message panel, with the address
                        // stored in mRp.
                        mRp = new ResParam(result, mineniaId, themeId, token, null, email, errorCd, errorMsg);
                        mTxtCreatedTitle.setText(R.string.minenia_lib_start_setui_title2);
                        mTxtCreatedMsg.setText(R.string.minenia_lib_start_setui_msg2);
                        mLoCreate.setVisibility(View.GONE);
                        mLoMsg.setVisibility(View.VISIBLE);
                        mListener.onCreateMailMsgListener();
                    }
	    		}
	    		else {
        			// For "error", the server code is turned into text shown under the password
        			// field, and errorMsg stays empty. Any other result becomes ERR_JSON_RESULT
        			// with its message. Both cases then report a failed ResParam.
        			if (result.equals("error")) {
        				errorCd = JSONUtils326.getInt(response, "err");
                        mTxtIdErr.setText("");
                        mTxtPwdErr.setText(ApiErrMsg.getErrMsg(getActivity(), errorCd));
        			}
        			else {
        				errorCd = ApiErrMsg.ERR_JSON_RESULT;
        				errorMsg = ApiErrMsg.getErrMsg(getActivity(), errorCd);
        			}
	    			// 登録失敗
	        		mRp = new ResParam(result, null, 0, null, null, null, errorCd, errorMsg);
	        		mListener.onCreateFinishListener(mRp);
	    		}
			}
        }, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
        		// A network failure builds its code and message from the VolleyError and leaves
        		// mFin and mRp unchanged.
        		int errCd = VolleyErrMsg.getErrCd(error);
        		String errorMsg = VolleyErrMsg.getErrMsg(getActivity(), error);
				ResParam rp = new ResParam("error", "", 0, "", null, null, errCd, errorMsg);
				mListener.onCreateFinishListener(rp);
			}
        });
        // The tag ties the request to StartActivity.TAG_REQUEST. If the fragment has no activity,
        // the request is never queued and neither callback runs.
        req.setTag(StartActivity.TAG_REQUEST);
        StartActivity sActivity = (StartActivity) getActivity();
        if (sActivity != null) {
        	sActivity.addRequest(req);
        }
    }
}
