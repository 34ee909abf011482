/*
 * Plain data holder for one advert entry: title, link, picture, target type and id, tag, music and
 * topic ids, and a nested list of entries of the same type.
 */
package com.tortelix.douyue.bean;

import java.util.ArrayList;
import java.util.List;

public class AdvertInfo {

    private int AdvID;
    private String Title;
    private String Url;
    private String Pic;
    /**
     * The getter and setter keep this field's spelling, so renaming it means changing all three
     * together.
     */
    private int TagetType;
    private int TargetID;
    private int TagID;
    private String TagName;
    //音乐
    private int MusicID;
    private String MusicName;
    private int TopicID;

    /**
     * Starts as an empty list, so getBannerInfos is non-null unless setBannerInfos is given null;
     * the setter keeps the passed list itself rather than a copy.
     */
    private List<AdvertInfo> BannerInfos = new ArrayList<AdvertInfo>();

    /**
     * Getters and setters only read and assign their field, with no checks, so null strings and
     * any int values pass through unchanged.
     */
    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getPic() {
        return Pic;
    }

    public void setPic(String pic) {
        Pic = pic;
    }

    public int getTargetID() {
        return TargetID;
    }

    public void setTargetID(int targetID) {
        TargetID = targetID;
    }

    public int getTagetType() {
        return TagetType;
    }

    public void setTagetType(int tagetType) {
        TagetType = tagetType;
    }

    public int getTagID() {
        return TagID;
    }

    public void setTagID(int tagID) {
        TagID = tagID;
    }

    public String getTagName() {
        return TagName;
    }

    public void setTagName(String tagName) {
        TagName = tagName;
    }

    public int getMusicID() {
        return MusicID;
    }

    public void setMusicID(int musicID) {
        MusicID = musicID;
    }

    public String getMusicName() {
        return MusicName;
    }

    public void setMusicName(String musicName) {
        MusicName = musicName;
    }

    public List<AdvertInfo> getBannerInfos() {
        return BannerInfos;
    }

    public void setBannerInfos(List<AdvertInfo> bannerInfos) {
        BannerInfos = bannerInfos;
    }

    public int getTopicID() {
        return TopicID;
    }

    public void setTopicID(int topicID) {
        TopicID = topicID;
    }

    public int getAdvID() {
        return AdvID;
    }

    public void setAdvID(int advID) {
        AdvID = advID;
    }
}
