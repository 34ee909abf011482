/*
 * Data holder for one topic list entry: poster identity and VIP data, post time, summary, reply
 * names and texts, pictures, a video file, distance, like counts and display colour.
 */
package com.tortelix.douyue.bean;

public class TopicListInfo {

    private int TopicID;
    private String NickName;
    private int UserID;
    private String PostTime;
    private String Summary;
    /**
     * ReplyNickName and ReplyContent are separate arrays; nothing here checks that they have the
     * same length or that index i in one matches index i in the other.
     */
    private String[] ReplyNickName;
    private String[] ReplyContent;
    private int UserVip;
    /**
     * Pics, Pic and PicCount are stored independently, so PicCount is not derived from Pics.length
     * and may differ from it.
     */
    private String [] Pics;
    private String VideoFile;


    private int VID;
    private String Face;
    private String InfoDes;
    /**
     * Distance is kept as text, so callers cannot sort or compare it numerically without parsing.
     */
    private String Distance;
    private int PicCount;
    private int LikeCount;
    /**
     * An int, not a boolean; getIsLike returns it as stored.
     */
    private int IsLike;
    private String Pic;
    private String Echo;
    private String Color;



    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    /**
     * Returns the array itself, not a copy, so a caller that writes into it changes this object's
     * data too; setPics likewise keeps the caller's array.
     */
    public String[] getPics() {
        return Pics;
    }

    public void setPics(String[] pics) {
        Pics = pics;
    }


    public int getTopicID() {
        return TopicID;
    }

    public void setTopicID(int topicID) {
        TopicID = topicID;
    }

    public int getUserID() {
        return UserID;
    }

    public void setUserID(int userID) {
        UserID = userID;
    }

    public String getPostTime() {
        return PostTime;
    }

    public void setPostTime(String postTime) {
        PostTime = postTime;
    }

    public String getSummary() {
        return Summary;
    }

    public void setSummary(String summary) {
        Summary = summary;
    }

    /**
     * Like getPics, this and getReplyContent hand out the stored arrays directly, and either may
     * be null if never set.
     */
    public String[] getReplyNickName() {
        return ReplyNickName;
    }

    public void setReplyNickName(String[] replyNickName) {
        ReplyNickName = replyNickName;
    }

    public String[] getReplyContent() {
        return ReplyContent;
    }

    public void setReplyContent(String[] replyContent) {
        ReplyContent = replyContent;
    }

    public int getUserVip() {
        return UserVip;
    }

    public void setUserVip(int userVip) {
        UserVip = userVip;
    }

    public String getVideoFile() {
        return VideoFile;
    }

    public void setVideoFile(String videoFile) {
        VideoFile = videoFile;
    }

    public int getVID() {
        return VID;
    }

    /**
     * The parameter shadows the field, so this. is needed for the assignment to reach the field.
     */
    public void setVID(int VID) {
        this.VID = VID;
    }

    public String getFace() {
        return Face;
    }

    public void setFace(String face) {
        Face = face;
    }

    public String getInfoDes() {
        return InfoDes;
    }

    public void setInfoDes(String infoDes) {
        InfoDes = infoDes;
    }

    public String getDistance() {
        return Distance;
    }

    public void setDistance(String distance) {
        Distance = distance;
    }

    public int getPicCount() {
        return PicCount;
    }

    public void setPicCount(int picCount) {
        PicCount = picCount;
    }

    public int getLikeCount() {
        return LikeCount;
    }

    public void setLikeCount(int likeCount) {
        LikeCount = likeCount;
    }

    public int getIsLike() {
        return IsLike;
    }

    public void setIsLike(int isLike) {
        IsLike = isLike;
    }

    public String getPic() {
        return Pic;
    }

    public void setPic(String pic) {
        Pic = pic;
    }

    public String getEcho() {
        return Echo;
    }

    public void setEcho(String echo) {
        Echo = echo;
    }

    public String getColor() {
        return Color;
    }

    public void setColor(String color) {
        Color = color;
    }
}
