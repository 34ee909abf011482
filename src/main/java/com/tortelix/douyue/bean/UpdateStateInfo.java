/*
 * Data holder for state returned around an update: the user's VIP level, an upload token and two
 * picture settings kept as ints.
 */
package com.tortelix.douyue.bean;

public class UpdateStateInfo {

    private int UserVip;
    private String UpToken;
    /**
     * PicPress and PicSize are plain ints with no range check here; both are 0 until set.
     */
    private int PicPress;
    private int PicSize;

    public int getPicSize() {
        return PicSize;
    }

    public void setPicSize(int picSize) {
        PicSize = picSize;
    }

    public int getPicPress() {
        return PicPress;
    }

    public void setPicPress(int picPress) {
        PicPress = picPress;
    }

    public String getUpToken() {
        return UpToken;
    }

    public void setUpToken(String upToken) {
        UpToken = upToken;
    }

    public int getUserVip() {
        return UserVip;
    }

    public void setUserVip(int userVip) {
        UserVip = userVip;
    }
}
