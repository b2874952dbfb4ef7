/*
 * Collects a login ID and a password typed twice, checks them, and posts them to the
 * account-setting API through Volley, reporting the outcome to the host activity through
 * SetUIFragmentListener. onCreate restores its fields from the saved state or the arguments and
 * reads the device phone number and SIM country; onCreateView prefills the ID field with that
 * number and wires three buttons. setAccount chooses phone-number or email authentication by
 * comparing the ID field with the device number, then calls apiSetUserInfo. The response callbacks
 * store a ResParam in mRp and either switch to the mail-sent message panel or call
 * onSetUIFinishListener; mMainOrMsg and mRp are saved so that panel and its result survive
 * recreation.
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

/**
 * The host activity is cast to SetUIFragmentListener in onAttach and to StartActivity when a
 * request is queued.
 */
public class SetUIFragment extends Fragment {

	private LinearLayout mLoMain;
	private LinearLayout mLoMsg;
	private EditText mEdLoginId;
	private EditText mEdLoginPwd1;
	private EditText mEdLoginPwd2;
	private TextView mTxtIdErr;
	private TextView mTxtPwdErr;
	private TextView mBtnCancel;
	private TextView mBtnSetUI;
	private TextView mBtnSetUIMsg;

	/**
	 * Bundle keys for the visible panel and the last API result; the other fields use string
	 * literal keys shared by onCreate and onSaveInstanceState.
	 */
	private static final String KEY_MAIN_OR_MSG = "main_or_msg";
	private static final String KEY_RP = "rp";

	private String mMineniaId;
	private int mThemeId;
	private String mToken;
	private String mDevicePhoneNo = null;
	private String mSimCountryCd = null;
	/**
	 * 0 shows the input form; any other value shows the mail-sent message panel. Set to 1 after a
	 * successful email registration.
	 */
	private int mMainOrMsg;
	
	private String mUA;
	/**
	 * Result handed to onSetUIFinishListener. Only the saved-state path in onCreate restores it,
	 * so a fragment started on the message panel from its arguments passes null from the OK
	 * button.
	 */
	private ResParam mRp;
	private int mMode;
	/**
	 * A value greater than 0 makes apiSetUserInfo use the development base address.
	 */
	private int mDevFlag = 0;
	
	private SetUIFragmentListener mListener;

    /**
     * The arguments should carry the same keys that onCreate reads, e.g. KEY_MINENIA_ID and
     * KEY_TOKEN.
     */
    public static Fragment createInstance(Bundle args) {
        Fragment fm = new SetUIFragment();
		fm.setArguments(args);
		return fm;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement SetUIFragmentListener.
		mListener = (SetUIFragmentListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this instance across configuration changes, so the fields and any pending request
		// callbacks stay attached to the same object.
		setRetainInstance(true);

		// Saved state takes priority over the arguments, and only this branch restores mRp.
		if(savedInstanceState != null){
			mMineniaId = savedInstanceState.getString("KEY_MINENIA_ID");
			mThemeId = savedInstanceState.getInt("KEY_THEME_ID", 0);							// テーマID
			mToken = savedInstanceState.getString("KEY_TOKEN");
			mMode = savedInstanceState.getInt("KEY_MODE", ApiConfig.MODE_SET_USER_INFO);
			mUA = savedInstanceState.getString("KEY_UA");
			mDevFlag = savedInstanceState.getInt("KEY_DEV_FLAG", 0);
			
			mMainOrMsg = savedInstanceState.getInt(KEY_MAIN_OR_MSG, 0);
			mRp = (ResParam) savedInstanceState.getSerializable(KEY_RP);
		}else{
			Bundle args = getArguments();
			if(args != null){
				mMineniaId = args.getString("KEY_MINENIA_ID");
				mThemeId = args.getInt("KEY_THEME_ID", 0);							// テーマID
				mToken = args.getString("KEY_TOKEN");
				mMode = args.getInt("KEY_MODE", ApiConfig.MODE_SET_USER_INFO);
				mUA = args.getString("KEY_UA");
				mDevFlag = args.getInt("KEY_DEV_FLAG", 0);

				mMainOrMsg = args.getInt(KEY_MAIN_OR_MSG, 0);
			}
		}
		// 端末の電話番号とSIMの国コード
		try {
			// Any failure here, such as a SecurityException without phone-state permission or a
			// null SIM country before toUpperCase, clears both values, which later forces the
			// email flow.
			TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			mDevicePhoneNo = tm.getLine1Number();
			// Locale.US keeps the upper-casing independent of the device locale, e.g. "jp" always
			// becomes "JP".
			mSimCountryCd = tm.getSimCountryIso().toUpperCase(Locale.US);
		}catch (Exception e) {
			e.printStackTrace();
			mDevicePhoneNo = null;
			mSimCountryCd = null;
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_set_userinfo, container, false);
		
		mLoMain = (LinearLayout) view.findViewById(R.id.minenia_lib_start_setui_main);
		mLoMsg = (LinearLayout) view.findViewById(R.id.minenia_lib_start_setui_msg);

		mEdLoginId = (EditText) view.findViewById(R.id.edLoginId);		// ログインID
		mEdLoginPwd1 = (EditText) view.findViewById(R.id.edLoginPwd1);	// ログインパスワード１
		mEdLoginPwd2 = (EditText) view.findViewById(R.id.edLoginPwd2);	// ログインパスワード２

		mTxtIdErr = (TextView) view.findViewById(R.id.txtErrLoginId);
		mTxtPwdErr = (TextView) view.findViewById(R.id.txtErrLoginPwd);

		// setAccount compares this field with mDevicePhoneNo to pick the flow; when the number is
		// null the field is empty, and "" never equals null, so the email flow is used.
		mEdLoginId.setText(mDevicePhoneNo);
		mEdLoginPwd1.requestFocusFromTouch();
		
		// 設定をキャンセルして終了
		mBtnCancel = (TextView) view.findViewById(R.id.txtCancelBtn);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onSetUICancelListener();
			}
		});
			
		// アカウント情報をAPIにセット
		mBtnSetUI = (TextView) view.findViewById(R.id.txtSetUiBtn);
		mBtnSetUI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAccount();
			}
		});
		
		// アカウント認証メールの送付通知ページ(メイン画面と独立)のOKボタン
		mBtnSetUIMsg = (TextView) view.findViewById(R.id.txtSetUiBtn2);
		mBtnSetUIMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the ResParam stored by the email-success branch of apiSetUserInfo.
				mListener.onSetUIFinishListener(mRp);
			}
		});		
		
		
		// Applied on every view creation so a recreated view shows the panel that was last
		// visible.
		if(mMainOrMsg == 0){
			mLoMain.setVisibility(View.VISIBLE);
			mLoMsg.setVisibility(View.GONE);
		}else{
			mLoMain.setVisibility(View.GONE);
			mLoMsg.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("KEY_MINENIA_ID", mMineniaId);
		outState.putInt("KEY_THEME_ID", mThemeId);
		outState.putString("KEY_TOKEN", mToken);
		outState.putInt("KEY_DEV_FLAG", mDevFlag);
		outState.putInt(KEY_MAIN_OR_MSG, mMainOrMsg);
		outState.putInt("KEY_MODE", mMode);
		outState.putString("KEY_UA", mUA);
		// Requires ResParam to be Serializable; this is what lets the message panel's OK button
		// report the same result after recreation.
		outState.putSerializable(KEY_RP, mRp);
	}

	
	// -------------------------------------------------------
	// 入力チェックとアカウントセット
	// -------------------------------------------------------
	
	private void setAccount(){
		// 1 selects phone-number authentication, 0 selects email; sent as auth_flag.
		int auth = 0;
		String pn = null;
		String em = null;
		
		// Each error is appended with a leading newline and the first one is stripped later, e.g.
		// both passwords empty gives "\nA\nB", which becomes "A\nB".
		String errMsgId = "";
		String errMsgPw = "";
		String pwd1 = mEdLoginPwd1.getText().toString();
		String pwd2 = mEdLoginPwd2.getText().toString();


		// パスワードのチェック
		if(TextUtils.isEmpty(pwd1)){
			errMsgPw += "\n" + getString(R.string.minenia_lib_start_ERR_PWD1_NULL);
		}else{
			// Any non-zero result counts as a format error; the length bounds come from
			// ApiConfig.PWD_MIN and ApiConfig.PWD_MAX.
			int ret = FormatUtils326.charCheck(pwd1, 3, ApiConfig.PWD_MIN, ApiConfig.PWD_MAX);
			if(ret != 0) errMsgPw += "\n" + getString(R.string.minenia_lib_start_ERR_PWD_FORMAT);
		}

		// パスワードのチェック
		if(TextUtils.isEmpty(pwd2)){
			errMsgPw += "\n" + getString(R.string.minenia_lib_start_ERR_PWD2_NULL);
		}else  if(!pwd2.equals(pwd1)){
			errMsgPw += "\n" + getString(R.string.minenia_lib_start_ERR_PWD_NOT_CORECT);
		}
		
		if(errMsgPw.startsWith("\n")){
			errMsgPw = errMsgPw.substring(1);
		}
		
		
		// IDのチェック
		if(mEdLoginId.getText().toString().equals(mDevicePhoneNo)){
			// ------------------------------------------------------------------------------------------
			// 電話番号での認証フロー
			// ------------------------------------------------------------------------------------------
			// UIで入力されたIDが端末から取得された電話番号と等しい場合、電話番号で認証を行う。
			auth = 1;																				// AUTH_FLAG
			// A null result means the number could not be converted with the SIM country, which is
			// reported as an ID format error.
			pn = FormatUtils326.phoneNotoE164(mDevicePhoneNo, mSimCountryCd);						// new_telephone_numberにE.164形式の番号をセット
			em = null;																				// その場合new_emailは使用しない

			if(pn == null){
				errMsgId += "\n" + getString(R.string.minenia_lib_start_ERR_ID_FORMAT);
			}
			
		}else{
			// ------------------------------------------------------------------------------------------
			// メール認証フロー
			// ------------------------------------------------------------------------------------------
			// UIで入力されたIDが端末の電話番号と異なる場合、メールアドレスとして認証を行う。
			auth = 0;																				// AUTH_FLAG
			pn = null;																				// その場合new_telephone_numberは使用しない
			// The raw field text is used as the email with no trimming, so surrounding spaces
			// reach emailCheck and the request.
			em = mEdLoginId.getText().toString();													// new_emailの送信
			
			if(TextUtils.isEmpty(em)){
				errMsgId += "\n" + getString(R.string.minenia_lib_start_ERR_ID_NULL);
			}else{
				if(!FormatUtils326.emailCheck(em)){
					errMsgId += "\n" + getString(R.string.minenia_lib_start_ERR_ID_FORMAT);
				}
			}
		}


		if(errMsgId.startsWith("\n")){
			errMsgId = errMsgId.substring(1);
		}
		

		// The concatenation is empty only when both messages are empty; otherwise both error views
		// are written, and an empty string clears an earlier message.
		if(TextUtils.isEmpty(errMsgId + errMsgPw)){
			// 入力エラーなし
			apiSetUserInfo(mMineniaId, mThemeId, mToken, pn, em, pwd1, auth, mDevFlag);
		}else{
			// 入力エラーあり
			mTxtIdErr.setText(errMsgId);
			mTxtPwdErr.setText(errMsgPw);
		}
	}
	
	
	// -------------------------------------------------------
	// アカウントセットのAPIコール
	// -------------------------------------------------------
	
	private void apiSetUserInfo(final String mineniaId, final int themeId, final String token, final String phone, final String email, final String password, final int auth_flag, int dev){
        // dev > 0 picks the development base, anything else the production base; both share the
        // same script name.
        final String url = (dev > 0 ? "http://apps.service-dev.example/web/php/" : "https://apps.service.example/web/php/") + "app_account_set.php";

        //Post parameter
        final Map<String, String> params = new HashMap<String, String>();
        // The map is final because the response callback reads it back to see whether a phone
        // number or an email was sent.
        params.put("minenia_id", mineniaId);
        params.put("theme_id", String.valueOf(themeId));
		params.put("token", token);
		// setAccount sets exactly one of phone and email, so only one of these two keys is
		// present; the phone number is sent encoded.
		if(phone != null) params.put("new_telephone_number", Encrypt.moriNumberEncode(phone));
		if(email != null) params.put("new_email", email);
        params.put("new_password", password);
        // Always an empty string in this flow.
        params.put("now_password", "");
        params.put("auth_flag", String.valueOf(auth_flag));

        // パスワードとトークンはログに出さない
        Map<String, String> logParams = new HashMap<String, String>(params);
        logParams.remove("new_password");
        logParams.remove("token");

        Log.d("ACCOUNT SET API url", url);
        Log.d("ACCOUNT SET API params", logParams);
        
        JsonBasicRequest req = new JsonBasicRequest(Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {
        	@Override
        	public void onResponse(JSONObject response) {
        		Log.d("ACCOUNT SET API response", response);

        		String newToken;
        		int errorCd;
        		String result;
        		String errorMsg = "";
        		String iPn;
        		String iEm;
        		String loginIdFin;
        		// Only "ok" and "error" are handled explicitly; any other value is treated as a
        		// malformed response.
        		result = JSONUtils326.getString(response, "result");
        		if(result.equals("ok")){
        			newToken = JSONUtils326.getString(response, "token");

        			// The flow is decided from the sent parameters, not from the response: no
        			// new_telephone_number means the email flow.
        			iPn = params.get("new_telephone_number");
        			iEm = params.get("new_email");
        			if(TextUtils.isEmpty(iPn)){
        				// メールアドレスでセットした場合
        				loginIdFin = iEm;
        				// The email flow does not finish yet; it shows the message panel and
        				// records mMainOrMsg = 1, and the OK button later sends this same mRp.
        				mRp = new ResParam("ok", mineniaId, themeId, newToken, null, loginIdFin, 0, null);
        				
        				// アカウント認証メールの送付通知ページ(メイン画面と独立)
        				mLoMain.setVisibility(View.GONE);
        				mLoMsg.setVisibility(View.VISIBLE);
        				mMainOrMsg = 1;
        				mListener.onSetUISendMailListener();
        			}else{
        				// 電話番号でセットした場合
        				loginIdFin = phone;
        				mRp = new ResParam("ok", mineniaId, themeId, newToken, null, loginIdFin, 0, null);
        				mListener.onSetUIFinishListener(mRp);
        			}
        		}else{
        			if(result.equals("error")){
            			// The server error code is mapped to text and shown under the password
            			// field, and the ID error is cleared; the token returned by the server
            			// replaces the old one.
            			newToken = JSONUtils326.getString(response, "token");
            			errorCd = JSONUtils326.getInt(response, "err");
            			mTxtIdErr.setText("");
            			errorMsg = ApiErrMsg.getErrMsg(getActivity(), errorCd);
            			mTxtPwdErr.setText(errorMsg);
                		mRp = new ResParam("error", mineniaId, themeId, newToken, null, null, errorCd, errorMsg);
        			}else{
        				// For an unexpected result value the original token is kept and
        				// ERR_JSON_RESULT is reported.
        				errorCd = ApiErrMsg.ERR_JSON_RESULT;
                    	errorMsg = ApiErrMsg.getErrMsg(getActivity(), errorCd);
                		mRp = new ResParam("error", mineniaId, themeId, token, null, null, errorCd, errorMsg);
        			}
        			// Both error branches finish through the listener, so the caller receives
        			// every failure.
        			mListener.onSetUIFinishListener(mRp);
        		}
        	}
        }, new Response.ErrorListener() {
        	@Override
        	public void onErrorResponse(VolleyError error) {
        		// Network or HTTP failures are reported like an API error, with the code and text
        		// taken from VolleyErrMsg and the original token kept.
        		int errorCd = VolleyErrMsg.getErrCd(error);
        		String errorMsg = VolleyErrMsg.getErrMsg(getActivity(), error);
        		mRp = new ResParam("error", mineniaId, themeId, token, null, null, errorCd, errorMsg);
        		mListener.onSetUIFinishListener(mRp);
        	}
        });
        
        // The tag groups this request with the others StartActivity queues; if the fragment is
        // detached, getActivity() is null and the request is never sent.
        req.setTag(StartActivity.TAG_REQUEST);
        StartActivity sActivity = (StartActivity) getActivity();
		if(sActivity != null){
			sActivity.addRequest(req);
		}
	}

	
	/**
	 * Cancel comes from the cancel button, send-mail after a successful email registration, and
	 * finish for a phone success, any error, or the message panel's OK button.
	 */
	public interface SetUIFragmentListener {
		void onSetUICancelListener();
		void onSetUISendMailListener();
		void onSetUIFinishListener(ResParam rp);
	}
}
