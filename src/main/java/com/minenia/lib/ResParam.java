/*
 * Immutable result of a login call, carrying either the account ID, theme and token on success or
 * an error code and message on failure. It is both Serializable and Parcelable, so it can be
 * passed in an Intent or a Bundle.
 */
package com.minenia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ResParam implements Serializable, Parcelable {
    /**
     * A fixed UID keeps the serialized form readable while the field list stays the same.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Android needs this CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ResParam> CREATOR = new Parcelable.Creator<ResParam>() {
        @Override
        public ResParam createFromParcel(Parcel in) {
            return new ResParam(in);
        }

        @Override
        public ResParam[] newArray(int size) {
            return new ResParam[size];
        }
    };
    // Information
    public final String result;         // Request Result
    public final String mineniaId;      // Minenia Id
    public final int    themeId;        // Theme Id
    public final String token;          // Token
    public final String authPhoneNo;    // Auth Phone No.
    public final String loginId;        // Login master id
    public final int    errCd;          // Error Code
    public final String errMsg;         // Error Message

    public ResParam(final String result, final String mineniaId, final int themeId, final String token, final String authPhoneNo, final String loginId, final int err, final String errMsg) {
        this.result = result;
        this.mineniaId = mineniaId;
        this.themeId = themeId;
        this.token = token;
        this.authPhoneNo = authPhoneNo;
        this.loginId = loginId;
        this.errCd = err;
        this.errMsg = errMsg;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them (string, string, int,
     * three strings, int, string); adding a field means changing both methods.
     */
    public ResParam(Parcel in) {
        this.result = in.readString();
        this.mineniaId   = in.readString();
        this.themeId     = in.readInt();
        this.token = in.readString();
        this.authPhoneNo = in.readString();
        this.loginId     = in.readString();
        this.errCd       = in.readInt();
        this.errMsg      = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are among the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.result);
        dest.writeString(this.mineniaId);
        dest.writeInt(this.themeId);
        dest.writeString(this.token);
        dest.writeString(this.authPhoneNo);
        dest.writeString(this.loginId);
        dest.writeInt(this.errCd);
        dest.writeString(this.errMsg);
    }
}
