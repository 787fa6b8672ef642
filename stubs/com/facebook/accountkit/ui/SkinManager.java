// Stand-in for com.facebook.accountkit.ui.SkinManager (Account Kit sign-in service, shut down, can't be had):
// the skin and primary colour of the login screens; the stand-in AccountKitActivity shows no screen.
package com.facebook.accountkit.ui;

public class SkinManager implements UIManager {

    private final Skin skin;
    private final int primaryColor;

    public enum Skin {
        CONTEMPORARY
    }

    public SkinManager(Skin skin, int primaryColor) {
        this.skin = skin;
        this.primaryColor = primaryColor;
    }
}
