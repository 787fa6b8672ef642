// Stand-in for com.facebook.accountkit.ui.UIManager (Account Kit sign-in service, shut down, can't be had).
package com.facebook.accountkit.ui;

public interface UIManager {
}
