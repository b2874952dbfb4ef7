/*
 * Holds a user's account form values and validates them, gathering error text for the user. Each
 * check method returns a boolean and appends a localized line to mErrMsg on failure. Messages
 * accumulate across calls until clearErrMsg or Clear resets them, so a caller can run several
 * checks and show one combined message. The phone check also compares the typed number with the
 * device's own line number and records the outcome in phoneAuthFlag.
 */
package com.minenia.lib;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrofen.lib.base.FormatUtils326;

import java.util.Locale;

public class UserData {
    public String mineniaId;
    public String phoneNo;
    /**
     * Set only by checkPhoneNo: 1 after a match with the device number, 0 after a mismatch.
     */
    private int phoneAuthFlag;
    public String email;
    /**
     * Only ever set to 0 by a failed checkEmail; a passing check leaves it unchanged.
     */
    private int emailAuthFlag;
    public String nowPassword;
    public String newPassword;
    public String familyName;
    public String middleName;
    public String givenName;
    public String oldName;
    public String familyKana;
    public String givenKana;
    public String familyDomName;
    public String givenDomName;
    public String sex;
    public long birthday;
    public int birthFlag;
    public long createDate;
    public long update;
    public long lastLogin;
    public String thumbXL;
    public String thumbL;
    public String thumbM;
    public String thumbS;

    private String mErrMsg;
    /**
     * Used to load the error strings and the telephony service; Clear does not reset it.
     */
    private Context mContext;

    // コンストラクタ
    public UserData(Context context) {
        mContext = context;
    }

    // クリア
    public void Clear() {
        // Clears every form value and the accumulated error text, but keeps the context.
        mineniaId = null;
        phoneNo = null;
        phoneAuthFlag = 0;
        email = null;
        emailAuthFlag = 0;
        nowPassword = null;
        newPassword = null;
        familyName = null;
        middleName = null;
        givenName = null;
        oldName = null;
        familyKana = null;
        givenKana = null;
        familyDomName = null;
        givenDomName = null;
        sex = null;
        birthday = 0;
        birthFlag = 0;
        createDate = 0;
        update = 0;
        lastLogin = 0;
        thumbXL = null;
        thumbL = null;
        thumbM = null;
        thumbS = null;
        mErrMsg = null;
    }

    /**
     * エラーメッセージクリア
     */
    public UserData clearErrMsg() {
        // Returning this lets the caller chain a reset before a check, as in
        // clearErrMsg().checkEmail().
        mErrMsg = null;
        return this;
    }

    /**
     * エラーメッセージ取得
     */
    public String getErrMsg() {
        return mErrMsg;
    }

    /**
     * 電話番号チェック用認証フラグ取得
     */
    public int getPhoneAuthFlag() {
        return phoneAuthFlag;
    }

    /**
     * メールアドレスチェック用認証フラグ取得
     */
    public int getEmailAuthFlag() {
        return emailAuthFlag;
    }

    /**
     * 現在パスワードチェック
     */
    public boolean checkNowPassword() {
        return checkPassword(nowPassword);
    }

    /**
     * 新パスワードチェック
     */
    public boolean checkNewPassword() {
        return checkPassword(newPassword);
    }

    /**
     * パスワードチェック
     *
     * @param pws パスワード
     * @return true : チェックOK
     */
    private boolean checkPassword(String pws) {
        boolean ret = false;
        int errCd;

        // Null and empty passwords both get the "required" message; only a non-empty value is
        // format-checked.
        if (TextUtils.isEmpty(pws)) {
            mErrMsg = (mErrMsg == null ? "" : mErrMsg) + mContext.getString(R.string.minenia_lib_start_ERR_PWD1_NULL) + "\n";
        } else {
            // Any nonzero result from charCheck counts as a failure. Length limits come from
            // ApiConfig.PWD_MIN and PWD_MAX.
            errCd = FormatUtils326.charCheck(pws, 3, ApiConfig.PWD_MIN, ApiConfig.PWD_MAX);
            if (errCd != 0) {
                mErrMsg = (mErrMsg == null ? "" : mErrMsg) + mContext.getString(R.string.minenia_lib_start_ERR_PWD_FORMAT) + "\n";
            } else {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * 電話番号チェック
     */
    public boolean checkPhoneNo() {
        boolean ret = false;
        String countryCd = null;
        String phoneNoE164 = null;
        String telephoneNo = null;

        // デバイスの電話番号・SIM情報取得
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The ISO code is uppercased with Locale.US so that the result does not depend on the
            // device language.
            countryCd = tm.getSimCountryIso().toUpperCase(Locale.US);
            telephoneNo = tm.getLine1Number();

            // 両方とも非NULLなら
            if (!TextUtils.isEmpty(countryCd) && !TextUtils.isEmpty(telephoneNo)) {
                phoneNoE164 = FormatUtils326.phoneNotoE164(telephoneNo, countryCd);
            } else {
                // If either the SIM country or the line number is missing, phoneNoE164 stays null
                // and the check fails with the no-phone-number message.
                telephoneNo = null;
                countryCd = null;
            }
        } catch (Exception e) {
            // 例外発生
            e.printStackTrace();
            // Any failure while reading telephony data, such as a missing service or permission,
            // is treated as no device number.
            telephoneNo = null;
            countryCd = null;
        }

        // デバイスの電話番号が取得できた場合
        if (phoneNoE164 != null) {
            String e164 = null;

            // 入力された電話番号を、E164形式に変換
            e164 = FormatUtils326.phoneNotoE164(phoneNo, countryCd);
            if (e164 == null) {
                mErrMsg = (mErrMsg == null ? "" : mErrMsg) + mContext.getString(R.string.minenia_lib_start_ERR_PHONENO) + "\n";
            } else {
                // 入力された電話番号と端末の電話番号が一致すれば
                if (e164.equals(phoneNoE164)) {
                    // 電話番号を更新
                    phoneNo = e164;
                    // On a match, phoneNo is overwritten with the normalized form.
                    phoneAuthFlag = 1;
                    ret = true;
                } else {
                    mErrMsg = (mErrMsg == null ? "" : mErrMsg) + mContext.getString(R.string.minenia_lib_start_ERR_NOT_MATCH_PHONENO) + "\n";
                    phoneAuthFlag = 0;
                }
            }
        } else {
            mErrMsg = (mErrMsg == null ? "" : mErrMsg) + mContext.getString(R.string.minenia_lib_start_ERR_NO_PHONENO) + "\n";
        }

        return ret;
    }

    /**
     * メールアドレスチェック
     */
    public boolean checkEmail() {
        boolean ret = false;

        // email入力チェック(必須)
        if (TextUtils.isEmpty(email)) {
            // Unlike the other checks, the email messages are appended without a trailing newline.
            mErrMsg = (mErrMsg == null ? "" : mErrMsg) + mContext.getString(R.string.minenia_lib_start_ERR_EMAIL_NULL);
            emailAuthFlag = 0;
        } else {
            // email形式チェック
            if (!FormatUtils326.emailCheck(email)) {
                mErrMsg = (mErrMsg == null ? "" : mErrMsg) + mContext.getString(R.string.minenia_lib_start_ERR_EMAIL_FORMAT);
                emailAuthFlag = 0;
            } else {
                ret = true;
            }
        }

        return ret;
    }
}
