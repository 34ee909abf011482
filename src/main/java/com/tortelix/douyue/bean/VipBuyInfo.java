/*
 * Describes one purchasable VIP option as a plain bean of six Strings behind getters and setters.
 * Price and sale are Strings, so any arithmetic or ordering needs the caller to parse them; every
 * field is null until its setter runs.
 */
package com.tortelix.douyue.bean;

public class VipBuyInfo {

	private String VipID;

	public String getVipID() {
		return this.VipID;
	}

	public void setVipID(String value) {
		this.VipID = value;
	}

	private String VipTitle;

	public String getVipTitle() {
		return this.VipTitle;
	}

	public void setVipTitle(String value) {
		this.VipTitle = value;
	}

	private String VipSummary;

	public String getVipSummary() {
		return this.VipSummary;
	}

	public void setVipSummary(String value) {
		this.VipSummary = value;
	}

	private String VipPrice;

	public String getVipPrice() {
		return this.VipPrice;
	}

	public void setVipPrice(String value) {
		this.VipPrice = value;
	}

	private String VipSale;

	public String getVipSale() {
		return this.VipSale;
	}

	public void setVipSale(String value) {
		this.VipSale = value;
	}

	private String VipPic;

	public String getVipPic() {
		return this.VipPic;
	}

	public void setVipPic(String value) {
		this.VipPic = value;
	}
}
