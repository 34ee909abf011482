/*
 * Plain data holder for one gift ranking entry: gift id, title, a Dis text, a gold amount as an
 * int and a display text for it.
 */
package com.tortelix.douyue.bean;

public class GiftTopInfo {

    private int GiftID;
    private String Title;
    private String Dis;
    /**
     * Gold is numeric while GoldDes is free text; nothing here keeps the two in step.
     */
    private int Gold;
    private String GoldDes;

    public int getGiftID() {
        return GiftID;
    }

    public void setGiftID(int giftID) {
        GiftID = giftID;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDis() {
        return Dis;
    }

    public void setDis(String dis) {
        Dis = dis;
    }

    public int getGold() {
        return Gold;
    }

    public void setGold(int gold) {
        Gold = gold;
    }

    public String getGoldDes() {
        return GoldDes;
    }

    public void setGoldDes(String goldDes) {
        GoldDes = goldDes;
    }
}
