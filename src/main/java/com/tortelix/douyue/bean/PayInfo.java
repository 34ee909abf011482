/*
 * Plain data holder for a payment order: title, price and money texts, a token, order id, partner,
 * key and seller values, and a credit count. Every amount except Credit is a String, so any
 * arithmetic needs parsing by the caller.
 */
package com.tortelix.douyue.bean;

public class PayInfo {

    private String Title;
    /**
     * Price and Money are separate strings; nothing here ties one to the other.
     */
    private String Price;
    private String MoneyToken;
    private String WXPartner;
    private String WXKey;
    private String OrderID;
    private String Partner;
    private String PrivateKey;
    private String Seller;
    private String Money;
    /**
     * The only numeric field; it defaults to 0 when never set.
     */
    private int Credit;

    public String getOrderID() {
        return OrderID;
    }

    public void setOrderID(String orderID) {
        OrderID = orderID;
    }

    public String getWXPartner() {
        return WXPartner;
    }

    /**
     * The parameter shadows the field, so this. is needed; setWXKey uses the same pattern.
     */
    public void setWXPartner(String WXPartner) {
        this.WXPartner = WXPartner;
    }

    public String getWXKey() {
        return WXKey;
    }

    public void setWXKey(String WXKey) {
        this.WXKey = WXKey;
    }

    public int getCredit() {
        return Credit;
    }

    public void setCredit(int credit) {
        Credit = credit;
    }

    public String getPrivateKey() {
        return PrivateKey;
    }

    public void setPrivateKey(String privateKey) {
        PrivateKey = privateKey;
    }

    public String getPartner() {
        return Partner;
    }

    public void setPartner(String partner) {
        Partner = partner;
    }

    public String getSeller() {
        return Seller;
    }

    public void setSeller(String seller) {
        Seller = seller;
    }

    public String getMoney() {
        return Money;
    }

    public void setMoney(String money) {
        Money = money;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public String getMoneyToken() {
        return MoneyToken;
    }

    public void setMoneyToken(String moneyToken) {
        MoneyToken = moneyToken;
    }
}
