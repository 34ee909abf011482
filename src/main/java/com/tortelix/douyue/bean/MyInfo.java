/*
 * Plain data holder for the current user's profile: pictures, link, nickname, face, VIP level and
 * end date, VID, freeze flag and contact handles.
 */
package com.tortelix.douyue.bean;

public class MyInfo {

    private String Pic;
    private String Url;
    private String NickName;
    private String Face;
    /**
     * An int level rather than a boolean, so callers compare against values they know; 0 is the
     * default when unset.
     */
    private int UserVip;
    /**
     * Kept as the raw string, with no date parsing, so format checks fall to whoever reads it.
     */
    private String UserVipEnd;
    private int VID;
    /**
     * Stored as an int, not a boolean, and returned raw by getIsFreeze.
     */
    private int IsFreeze;
    private String Phone;
    private String WeChat;
    private String QQ;
    private String DouYin;

    public String getPic() {
        return Pic;
    }

    public void setPic(String pic) {
        Pic = pic;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getFace() {
        return Face;
    }

    public void setFace(String face) {
        Face = face;
    }

    public String getUserVipEnd() {
        return UserVipEnd;
    }

    public void setUserVipEnd(String userVipEnd) {
        UserVipEnd = userVipEnd;
    }

    public int getUserVip() {
        return UserVip;
    }

    public void setUserVip(int userVip) {
        UserVip = userVip;
    }

    public int getVID() {
        return VID;
    }

    /**
     * The parameter shares the field's name, so this. is required or the assignment would only
     * write to the parameter.
     */
    public void setVID(int VID) {
        this.VID = VID;
    }

    public int getIsFreeze() {
        return IsFreeze;
    }

    public void setIsFreeze(int isFreeze) {
        IsFreeze = isFreeze;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getWeChat() {
        return WeChat;
    }

    public void setWeChat(String weChat) {
        WeChat = weChat;
    }

    public String getQQ() {
        return QQ;
    }

    /**
     * Same shadowing as setVID: without this. the field would stay unchanged.
     */
    public void setQQ(String QQ) {
        this.QQ = QQ;
    }

    public String getDouYin() {
        return DouYin;
    }

    public void setDouYin(String douYin) {
        DouYin = douYin;
    }
}
