/*
 * Pairs the auth token string with the user's Profile, read from the JSON keys "token" and "user",
 * and carries both through a Parcel.
 */
package com.elvalio.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Token implements Parcelable{

    @JsonProperty("token")
    private String token;
    @JsonProperty("user")
    private Profile profile;

    @JsonProperty("user")
    public Profile getProfile() {
        return profile;
    }

    @JsonProperty("user")
    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    @JsonProperty("token")
    public String getToken() {
        return token;
    }

    @JsonProperty("token")
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue records each value's type before its data, so a null token or profile is allowed
     * and the Profile is written through its own writeToParcel; the constructor reads both back in
     * this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.token);
        dest.writeValue(this.profile);
    }

    /**
     * No-argument constructor that Jackson needs in order to create the object before setting its
     * fields.
     */
    public Token() {
    }

    protected Token(Parcel in) {
        this.token = (String) in.readValue(String.class.getClassLoader());
        this.profile = (Profile) in.readValue(Profile.class.getClassLoader());
    }

    public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel source) {
            return new Token(source);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };
}
