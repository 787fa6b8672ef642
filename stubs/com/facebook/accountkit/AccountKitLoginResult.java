// Stand-in for com.facebook.accountkit.AccountKitLoginResult (Account Kit sign-in service, shut down, can't be
// had): the result handed back by AccountKitActivity.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike Account Kit, whose getError gives an AccountKitError object, this result keeps the error
 * as a plain string.
 */
public class AccountKitLoginResult implements Parcelable {

    private final String authorizationCode;
    private final boolean cancelled;
    private final String error;

    public AccountKitLoginResult(String authorizationCode, boolean cancelled, String error) {
        this.authorizationCode = authorizationCode;
        this.cancelled = cancelled;
        this.error = error;
    }

    private AccountKitLoginResult(Parcel in) {
        authorizationCode = in.readString();
        cancelled = in.readInt() != 0;
        error = in.readString();
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    /**
     * The error message, or null when there was none.
     */
    public String getError() {
        return error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authorizationCode);
        dest.writeInt(cancelled ? 1 : 0);
        dest.writeString(error);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            return new AccountKitLoginResult(in);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
