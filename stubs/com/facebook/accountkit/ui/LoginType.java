// Stand-in for com.facebook.accountkit.ui.LoginType (Account Kit sign-in service, shut down, can't be had).
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE, EMAIL
}
