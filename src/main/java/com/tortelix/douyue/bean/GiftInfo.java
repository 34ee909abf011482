/*
 * Data holder for one gift: id, name, picture, gold price and its text, unit, animation and click
 * counters, type, colour, title and message fields. clone gives a field-by-field copy, so a caller
 * can change one copy's counts or text without touching the other.
 */
package com.tortelix.douyue.bean;

public class GiftInfo implements Cloneable {

    /**
     * Fields are plain ints and Strings with no defaults set, so ints start at 0 and Strings at
     * null until a setter or the constructor's caller fills them.
     */
    private int GiftID;
    private String Name;
    private String Pic;
    private int Gold;
    private int SureID;
    private String GoldDes;
    private String Unit;
    private int GiftClickNum;
    private int AniID;
    private int AniNum;
    private int Hit;
    private int TypeID;
    private String Color;
    private String Title;
    private String Say;
    private int Num;
    private String WishDes;

    /**
     * Returns a GiftInfo directly, so callers need no cast.
     */
    @Override
    public GiftInfo clone() {
        // Stays null only if super.clone throws, which the language rules out here because the
        // class implements Cloneable.
        GiftInfo giftInfo = null;
        try {
            // Object.clone copies every field value: ints are duplicated and each String field
            // points to the same immutable string, so the copy is fully independent.
            giftInfo = (GiftInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Only prints; clone would then return null, but the Cloneable declaration means this
            // branch is not reached.
            e.printStackTrace();
        }
        return giftInfo;
    }


    public int getGiftID() {
        return GiftID;
    }

    public void setGiftID(int giftID) {
        GiftID = giftID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getPic() {
        return Pic;
    }

    public void setPic(String pic) {
        Pic = pic;
    }

    public int getGold() {
        return Gold;
    }

    public void setGold(int gold) {
        Gold = gold;
    }

    public int getSureID() {
        return SureID;
    }

    public void setSureID(int sureID) {
        SureID = sureID;
    }

    public String getGoldDes() {
        return GoldDes;
    }

    public void setGoldDes(String goldDes) {
        GoldDes = goldDes;
    }

    public String getUnit() {
        return Unit;
    }

    public void setUnit(String unit) {
        Unit = unit;
    }

    public int getGiftClickNum() {
        return GiftClickNum;
    }

    public void setGiftClickNum(int giftClickNum) {
        GiftClickNum = giftClickNum;
    }

    public int getAniID() {
        return AniID;
    }

    public void setAniID(int aniID) {
        AniID = aniID;
    }

    public int getAniNum() {
        return AniNum;
    }

    public void setAniNum(int aniNum) {
        AniNum = aniNum;
    }

    public int getHit() {
        return Hit;
    }

    public void setHit(int hit) {
        Hit = hit;
    }

    public int getTypeID() {
        return TypeID;
    }

    public void setTypeID(int typeID) {
        TypeID = typeID;
    }

    public String getColor() {
        return Color;
    }

    public void setColor(String color) {
        Color = color;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getSay() {
        return Say;
    }

    public void setSay(String say) {
        Say = say;
    }

    public int getNum() {
        return Num;
    }

    public void setNum(int num) {
        Num = num;
    }

    public String getWishDes() {
        return WishDes;
    }

    public void setWishDes(String wishDes) {
        WishDes = wishDes;
    }
}
