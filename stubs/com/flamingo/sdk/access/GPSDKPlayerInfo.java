// Stand-in for the Guopan channel SDK (sign-in and billing, not rebuilt).
package com.flamingo.sdk.access;

public class GPSDKPlayerInfo {
    public int mType;
    public String mPlayerId;
    public String mPlayerNickName;
    public String mGameLevel;
    public String mServerId;
    public String mServerName;
}
