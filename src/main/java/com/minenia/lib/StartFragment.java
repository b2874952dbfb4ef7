/*
 * A start screen that lets a user begin, create an account or log in, depending on a mode read
 * from its arguments or saved state. In start mode the Start button posts the app id to an
 * auto-create endpoint through the host StartActivity's request queue, and the parsed result or
 * the network failure comes back as a ResParam through onStartFinishListener. The Create and Login
 * buttons only forward the mode to the host through the listener. An optional policy URL is shown
 * in an embedded WebView panel that stays on the policy's host and hands links to other hosts to
 * an external browser.
 */
package com.minenia.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrofen.lib.base.JSONUtils326;
import com.evrofen.lib.net.JsonBasicRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StartFragment extends Fragment {

    /**
     * Host activity set in onAttach; every button press and every auto-create result is reported
     * through it, so it must be set before any view is clicked.
     */
    private StartFragmentListener mListener;

    LinearLayout mLoStartMain;
    Button mBtnStart;
    Button mBtnCreate;
    Button mBtnLogin;
    LinearLayout mLoPolicy;
    TextView mPolicyTitle;
    TextView mPolicyLink;
    WebView mWebPolicy;

    String mAppId;
    String mMsgText;
    String mTitleText;
    int mMode;
    int mBtn1Col;
    int mBtn2Col;
    int mTxtCol;
    int mTitleCol;
    int mThemeCol;
    int mBgCol;
    /**
     * Values above 0 send the auto-create request to the development host instead of the
     * production host.
     */
    int mDevFlag = 0;
    String mUA;
    String mPolicyUrl;

    /**
     * Each btnCd argument receives the current mMode value, not a button id.
     */
    public interface StartFragmentListener {
        public void onCreateClickListener(int btnCd);
        public void onLoginClickListener(int btnCd);
        public void onStartFinishListener(ResParam res);
    }

    // インスタンス生成
    public static Fragment createInstance(Bundle args) {
        // The args Bundle should carry the KEY_APP_ID, KEY_MODE, KEY_DEV_FLAG, KEY_UA and
        // KEY_POLICY_URL entries read by loadParams.
        Fragment fm = new StartFragment();
        fm.setArguments(args);
        return fm;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // StartFragmentListener.
        mListener = (StartFragmentListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance and its fields survive a configuration change, and the request
        // callbacks keep referring to this same instance.
        setRetainInstance(true);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start, container, false);

        // Saved state takes priority over the arguments; onSaveInstanceState writes the same keys,
        // so either source fills the fields the same way.
        if(savedInstanceState != null) {
            loadParams(savedInstanceState);
        } else {
            Bundle bundle = getArguments();
            loadParams(bundle);
        }

        // ボタンの初期化
        mLoStartMain = (LinearLayout) view.findViewById(R.id.loStartMain);
        mBtnStart = (Button) view.findViewById(R.id.btnStart);
        mBtnCreate = (Button) view.findViewById(R.id.btnCreate);

        // ラベルの初期化
        TextView startLabel = (TextView) view.findViewById(R.id.txtLabelStart);
        TextView createLabel = (TextView) view.findViewById(R.id.txtLabelCreate);

        // mMode が1の時はスタートボタンのみ表示
        if(mMode == ApiConfig.MODE_START_LOGIN) {
            // 新規作成ボタン
            mBtnCreate.setVisibility(Button.GONE);
            createLabel.setVisibility(TextView.GONE);

            // スタートボタン
            mBtnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 自動登録処理
                    AutoCreateAccount(mAppId, mDevFlag);
                }
            });
            mBtnStart.setVisibility(Button.VISIBLE);
            startLabel.setVisibility(TextView.VISIBLE);

            // それ以外の時は新規作成ボタンのみ表示
        } else {
            // スタートボタン
            mBtnStart.setVisibility(Button.GONE);
            startLabel.setVisibility(TextView.GONE);

            // 新規作成ボタン
            mBtnCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Create does no network work here; the host decides what to do with the mode.
                    mListener.onCreateClickListener(mMode);
                }
            });
            mBtnCreate.setVisibility(Button.VISIBLE);
            createLabel.setVisibility(TextView.VISIBLE);
        }

        // ログインは常に表示
        mBtnLogin = (Button) view.findViewById(R.id.btnLogin);
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLoginClickListener(mMode);
            }
        });

        // ポリシー
        mLoPolicy = (LinearLayout) view.findViewById(R.id.loPolicy);
        // The policy panel starts hidden; the link opens it and tapping its title closes it again.
        mLoPolicy.setVisibility(LinearLayout.GONE);

        // ポリシーのタイトルをクリックした時の閉じる
        mPolicyTitle = (TextView) view.findViewById(R.id.txtUserPolicy);
        mPolicyTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoPolicy.setVisibility(LinearLayout.GONE);
            }
        });

        // ポリシーを表示
        mPolicyLink = (TextView) view.findViewById(R.id.txtUserPolicyLink);
        // URLが未指定の場合は、リンクは表示しない
        if(mPolicyUrl == null) {
            // Without a URL the WebView is never configured or loaded, and mWebPolicy stays null.
            mPolicyLink.setVisibility(TextView.GONE);
        } else {
            mPolicyLink.setVisibility(TextView.VISIBLE);
            mPolicyLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Policyページをポップアップ
                    mLoPolicy.setVisibility(LinearLayout.VISIBLE);
                }
            });

            // ポリシーの表示（WebView)
            mWebPolicy = (WebView) view.findViewById(R.id.webUserPolicy);
            mWebPolicy.setVerticalScrollbarOverlay(true);

            // キャッシュモード設定
            mWebPolicy.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            // WebViewのクライアント処理（ページ切り替えしない）
            mWebPolicy.setWebViewClient(new MyWebViewClient());

            // JavaScript使用ON
            mWebPolicy.getSettings().setJavaScriptEnabled(true);

            // ソフトウェアレンダリング
            // 必要なsdk_ver → Build.VERSION_CODES.HONEYCOMB(11)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // setLayerType only exists from API 11, so the helper is called only behind this
                // version check.
                webViewSoftLayer(mWebPolicy);
            }
            mWebPolicy.loadUrl(mPolicyUrl);
        }

        // AppIdの設定がされていない場合、各ボタンを非活性にする
        if(TextUtils.isEmpty(mAppId)) {
            // TextUtils.isEmpty covers both the "" default and a null app id, so no request or
            // listener call can start without one.
            mBtnStart.setEnabled(false);
            mBtnCreate.setEnabled(false);
            mBtnLogin.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // Activity状態保存
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones loadParams reads, or a restored fragment would fall back
        // to defaults.
        outState.putString("KEY_APP_ID", mAppId);
        outState.putInt("KEY_MODE", mMode);
        outState.putInt("KEY_DEV_FLAG", mDevFlag);
        outState.putString("KEY_UA", mUA);
        outState.putString("KEY_POLICY_URL", mPolicyUrl);
    }

    // パラメータ設定
    private void loadParams(Bundle args) {
        // App Id
        mAppId = "";
        // With null args mAppId stays "", which disables the buttons, and the other fields keep
        // their current values.
        if(args != null) {
            mDevFlag = args.getInt("KEY_DEV_FLAG", 0);
            mAppId = args.getString("KEY_APP_ID");
            // A missing mode falls back to MODE_CREATE_PHONE_LOGIN, which hides Start and shows
            // Create.
            mMode = args.getInt("KEY_MODE", ApiConfig.MODE_CREATE_PHONE_LOGIN);
            mUA = args.getString("KEY_UA");
            mPolicyUrl = args.getString("KEY_POLICY_URL");
        }
    }

    // =======================================================================
    /**
     * アカウント自動作成処理
     * @param appId App Id
     * @param devFlag 開発環境フラグ
     */
    private void AutoCreateAccount(final String appId, int devFlag) {
        // リクエスト用URL生成
        String rcUrl = devFlag > 0 ? "http://apps.dev-host.example/web/php/" : "https://apps.app-host.example/web/php/";
        // For example, devFlag 1 gives the development base URL over http with
        // "app_account_create_auto.php" appended, and devFlag 0 gives the https production URL
        // with the same script.
        rcUrl += "app_account_create_auto.php";

        // リクエストパラメータ
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", appId);

        JsonBasicRequest req = new JsonBasicRequest(Request.Method.POST, rcUrl, params,
                /* 正常受信時 */
                new Response.Listener<JSONObject>() {
                    /* リクエスト結果 */
                    @Override
                    public void onResponse(JSONObject res) {
                        String status;
                        ResParam resParam;

                        // A "result" of "ok" carries the account id, theme id and token. "error"
                        // carries a server error code in "err". Any other value is treated as
                        // ERR_JSON_RESULT.
                        status = JSONUtils326.getString(res, "result");
                        if(status.equals("ok")) {
                            String mineniaId = JSONUtils326.getString(res, "minenia_id");
                            int themeId = JSONUtils326.getInt(res, "theme_id");
                            String token = JSONUtils326.getString(res, "token");

                            resParam = new ResParam(status, mineniaId, themeId, token, null, null, 0, "");

                            // 登録正常終了
                            mListener.onStartFinishListener(resParam);
                        } else {
                            int errCd;
                            String errMsg;

                            // API失敗（エラーコード取得）
                            if(status.equals("error"))
                                errCd = JSONUtils326.getInt(res, "err");
                            else
                                errCd = ApiErrMsg.ERR_JSON_RESULT;
                            // Both failure branches pass the raw status back, so the host sees
                            // "error" or the unexpected value itself.
                            errMsg = ApiErrMsg.getErrMsg(getActivity(), errCd);
                            resParam = new ResParam(status, null, 0, null, null, null, errCd, errMsg);

                            // 登録失敗エラー
                            mListener.onStartFinishListener(resParam);
                        }
                        return;
                    }
                },

                /* エラー時 */
                new Response.ErrorListener() {
                    /* エラー時処理 */
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // Transport failures such as a timeout or no connection are mapped to the
                        // same error-code scheme, with the status forced to "error".
                        int errCd = VolleyErrMsg.getErrCd(e);
                        String errMsg = VolleyErrMsg.getErrMsg(getActivity(), e);

                        ResParam resParam = new ResParam("error", "", 0, "", null, null, errCd, errMsg);

                        // 登録失敗エラー
                        mListener.onStartFinishListener(resParam);
                    }
                }

        );

        // リクエストにタグをつける
        req.setTag(StartActivity.TAG_REQUEST);

        // リクエストキューに追加
        StartActivity sActivity = (StartActivity)getActivity();
        // When the fragment is detached, getActivity returns null and the request is never queued,
        // so no listener call follows.
        if(sActivity != null) {
            sActivity.addRequest(req);
        }
    }

    // =======================================================================
    /* WebView処理 */
    // 特定ページのみを読み込ませる
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL; returning false lets it load
            // in place.
            boolean ret;

            // ホスト取得
            String myHost = Uri.parse(mPolicyUrl).getHost();
            String cmpHost = Uri.parse(url).getHost();

            ret = false;
            // For example, with a policy on host a, a link to another page on a stays in the
            // WebView, while a link to host b opens in the browser and returns true.
            if(!myHost.equals(cmpHost)) {
                ret = true;

                // ブラウザを起動
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            return ret;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void webViewSoftLayer(WebView webview) {
        // Software rendering is applied only to this WebView, not to the whole window.
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
