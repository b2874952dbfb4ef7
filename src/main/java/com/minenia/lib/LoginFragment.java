/*
 * Shows a login form, checks the entered ID and password, and posts them to the account login API
 * with Volley, reporting the outcome to the host activity through LoginFragmentListener. On
 * creation it reads the device phone number and SIM country from TelephonyManager. The phone
 * number pre-fills an empty ID field, and the country is used to normalise phone IDs. The dev
 * flag, app ID and UA come from the fragment arguments on first creation and from the saved state
 * afterwards. The login button runs login(), which validates the input and only then calls
 * apiLogin(), whose request is queued through the host StartActivity.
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
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LoginFragment extends Fragment {
    // 電話サービスより取得する Info
    private String  mDevicePhoneNo = null;          // Device Phone No.
    /**
     * Both stay null when TelephonyManager throws; a null country is passed on unchanged to phone
     * number normalisation.
     */
    private String  mSimCountryCd  = null;          // SIM Country Code

    //  入力エントリーのみ
    private EditText    mEdLoginId;                 // Login ID
    private EditText    mEdLoginPwd;                // Password
    private TextView    mTxtErrId;                  // Login Id error
    private TextView    mTxtErrPwd;                 // Login pwd error

    private TextView    mBtnCancel;                 // Cancel
    private TextView    mBtnLogin;                    // Login
    /**
     * Any value above 0 selects the development server in apiLogin(); it is kept across recreation
     * together with mAppId and mUA.
     */
    private int     mDevFlag = 0;   // 0:Production 1:Dev
    private String  mAppId;
    private String  mUA;

    /**
     * Cancel, success and transport failures go through the first two callbacks;
     * onLoginErrorListener is called only when the server answers with an error or an unknown
     * result.
     */
    public interface LoginFragmentListener {
        void onLoginCancelListener();
        void onLoginFinishListener(ResParam resParam);
        void onLoginErrorListener();
    }
    private LoginFragmentListener   mListener;

    /**
     * The arguments may carry KEY_DEV_FLAG, KEY_APP_ID, KEY_UA and KEY_LOGIN_ID, which are read in
     * onCreateView.
     */
    public static Fragment createInstance(Bundle args) {
        Fragment fm = new LoginFragment();
        fm.setArguments(args);
        return fm;
    }

    public LoginFragment() {        // default construct
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement LoginFragmentListener, or this cast throws
        // ClassCastException.
        mListener = (LoginFragmentListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the phone number and SIM country across configuration
        // changes, since onCreate is not run again and these two are not put in the saved state.
        setRetainInstance(true);                        // インスタンスを保持する
        /** try get Phone no (sim info) **/
        try {
            // getLine1Number may give null or an empty string; any exception clears both values
            // instead of failing creation.
            TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            mDevicePhoneNo = tm.getLine1Number();
            mSimCountryCd = tm.getSimCountryIso().toUpperCase(Locale.US);
        } catch(Exception e) {
            e.printStackTrace();
            mDevicePhoneNo = null;
            mSimCountryCd = null;
        }
    }


    /******************************************/
    /***            Live sycle              ***/
    /******************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        /** input field **/
        mEdLoginId      = (EditText)view.findViewById(R.id.edLoginId);
        mEdLoginPwd     = (EditText)view.findViewById(R.id.edLoginPwd);
        mTxtErrId       = (TextView)view.findViewById(R.id.txtErrLoginId);
        mTxtErrPwd      = (TextView)view.findViewById(R.id.txtErrLoginPwd);
        // Example: with no KEY_LOGIN_ID argument and a known line number, that number fills the ID
        // field and the password field gets focus; if both are empty the field is left as is.
        String aLoginId = "";
        /** set bundle variable **/
        if (savedInstanceState != null) {
            // On recreation the saved state wins over the arguments; KEY_LOGIN_ID is read only
            // from the arguments, never from the saved state.
            mDevFlag    = savedInstanceState.getInt("KEY_DEV_FLAG", 0);
            mAppId      = savedInstanceState.getString("KEY_APP_ID");
            mUA         = savedInstanceState.getString("KEY_UA");
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                mDevFlag   = bundle.getInt("KEY_DEV_FLAG", 0);
                mAppId     = bundle.getString("KEY_APP_ID");
                mUA        = bundle.getString("KEY_UA");
                aLoginId   = bundle.getString("KEY_LOGIN_ID");
            }
        }
        // tryu use phone no if login Id is null
        if (TextUtils.isEmpty(aLoginId) && !TextUtils.isEmpty(mDevicePhoneNo)) {
            aLoginId = mDevicePhoneNo;
        }
        if (!TextUtils.isEmpty(aLoginId)) {
            mEdLoginId.setText(aLoginId);
            // set focus at pwd
            mEdLoginPwd.requestFocusFromTouch();
        }
        /** Button cancel **/
        mBtnCancel = (TextView)view.findViewById(R.id.txtCancelBtn);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLoginCancelListener();
            }
        });
        /** Button Login **/
        mBtnLogin = (TextView)view.findViewById(R.id.txtCreateBtn);
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        return view;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("KEY_APP_ID", mAppId);
        outState.putString("KEY_UA", mUA);
        outState.putInt("KEY_DEV_FLAG", mDevFlag);
    }
    /**********************************************/
    /**                  Login                   **/
    /**********************************************/
    /** check data ok? **/
    private void login() {
        // An ID that passes the email check is sent as an email; anything else is treated as a
        // phone number, and a null result from phoneNotoE164 with the SIM country gives a format
        // error.
        String lid = mEdLoginId.getText().toString();
        String pwd = mEdLoginPwd.getText().toString();
        String idEm = "";
        String idPn = "";
        String errMsgId = "";
        String errMsgPwd = "";
        if (lid == null) {
            errMsgId = this.getString(R.string.minenia_lib_start_ERR_ID_NULL);
        } else if(FormatUtils326.emailCheck(lid)) {
            idEm = lid;
        } else {
            // not email -> phone number
            lid = FormatUtils326.phoneNotoE164(lid, mSimCountryCd);
            if (lid == null) {
                errMsgId = this.getString(R.string.minenia_lib_start_ERR_ID_FORMAT);
            } else {
                idPn = lid;
            }
        }
        if (pwd == null) {
            errMsgPwd = this.getString(R.string.minenia_lib_start_ERR_PWD1_NULL);
        } else {
            // Any non-zero result from charCheck, which gets the length bounds from ApiConfig,
            // marks the password as invalid.
            int ck = FormatUtils326.charCheck(pwd, 3, ApiConfig.PWD_MIN, ApiConfig.PWD_MAX);
            if (ck != 0) {
                errMsgPwd = this.getString(R.string.minenia_lib_start_ERR_PWD_FORMAT);
            }
        }
        // Error Message Check
        if (TextUtils.isEmpty(errMsgId + errMsgPwd)) {
            // The two messages are joined so that one empty check covers both: the API is called
            // only when both are empty. Otherwise both error views are set, which also clears an
            // old message on the field that passed.
            apiLogin(idPn, idEm, pwd, mAppId, mDevFlag);
        } else {
            mTxtErrId.setText(errMsgId);
            mTxtErrPwd.setText(errMsgPwd);
        }
    }
    /******************************************/
    /**              Login API               **/
    /******************************************/
    private void apiLogin(final String idPhone, final String idEmail,final String password, final String appId, final int devFlag) {
        // json request for account login
        String server = (devFlag > 0) ? "https://apps-dev.example/web/php/" : "https://apps.example/web/php/";
        // Any devFlag above 0 picks the development base address; 0 or less picks the production
        // one.
        String url = server + "app_account_login.php";
        // Only one of telephone_number and email goes in, since login() fills at most one of them;
        // the map is final so the response handler can read back which ID was sent.
        final Map<String, String> params = new HashMap<String, String>();
        // parameter
        params.put("app_id", appId);
        if (!TextUtils.isEmpty(idPhone)) {
            params.put("telephone_number", idPhone);
        }
        if (!TextUtils.isEmpty(idEmail)) {
            params.put("email", idEmail);
        }
        params.put("password", password);
        // call API
        JsonBasicRequest req = new JsonBasicRequest(
                Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        final String result = JSONUtils326.getString(response, "result");
                        if(result.equals("ok")) {
                            String mineniaId = JSONUtils326.getString(response, "minenia_id");
                            int themeId = JSONUtils326.getInt(response, "theme_id");
                            String token = JSONUtils326.getString(response, "token");
                            // Login ID
                            String iPn = params.get("telephone_number");
                            String iEm = params.get("email");
                            // The phone number is preferred; when none was sent, the email becomes
                            // the login ID.
                            String loginId = TextUtils.isEmpty(iPn) ? iEm : iPn;
                            // A success carries no auth phone number and error code 0.
                            ResParam rp = new ResParam("ok", mineniaId, themeId, token, null, loginId, 0, null);
                            mListener.onLoginFinishListener(rp);
                        } else if (result.equals("error")) {
                            // Server error codes are turned into text by ApiErrMsg and shown under
                            // the password field, with the ID error cleared.
                            int errorCd = JSONUtils326.getInt(response, "err");
                            // Error Message
                            String errorMsg = ApiErrMsg.getErrMsg(getActivity(), errorCd);
                            // Set error Message
                            mTxtErrId.setText("");
                            mTxtErrPwd.setText(errorMsg);
                            mListener.onLoginErrorListener();
                        } else {
                            // Any result other than ok or error is reported the same way, as
                            // ERR_JSON_RESULT.
                            int errorCd = ApiErrMsg.ERR_JSON_RESULT; // unexpected result
                            // Error Message
                            String errorMsg = ApiErrMsg.getErrMsg(getActivity(), errorCd);
                            // Set error Message
                            mTxtErrId.setText("");
                            mTxtErrPwd.setText(errorMsg);
                            mListener.onLoginErrorListener();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // VolleyError
                        int errCd = VolleyErrMsg.getErrCd(error);
                        // Transport failures skip onLoginErrorListener: they reach
                        // onLoginFinishListener as a ResParam with result "error", an empty ID and
                        // token, and the Volley code and message, so the listener must check
                        // result.
                        String errorMsg = VolleyErrMsg.getErrMsg(getActivity(), error);
                        // send Error
                        ResParam rp = new ResParam("error", "", 0, "", null, null, errCd, errorMsg);
                        mListener.onLoginFinishListener(rp);
                    }
                }
        );
        // The tag lets queued requests be matched by StartActivity.TAG_REQUEST, as Volley's
        // cancelAll(tag) does.
        req.setTag(StartActivity.TAG_REQUEST);
        // The host must be a StartActivity or this cast throws; when the fragment is detached,
        // getActivity() is null and the request is never queued.
        StartActivity sActivity = (StartActivity)getActivity();
        if (sActivity != null) sActivity.addRequest(req);
    }
}
