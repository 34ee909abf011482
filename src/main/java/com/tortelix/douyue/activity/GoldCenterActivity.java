/*
 * Shows the user's gold balance and a list of purchasable items, and takes the user through buying
 * one. loadGoldInfo posts a signed request and fills the adapter, the balance text in the header
 * and the optional footer note from the reply. Tapping a row stores its index in selectedPosition
 * and opens a popup. The popup sets payType and calls createOrder, which reads both fields,
 * requests an order from the server and hands the returned payment data to the Alipay or WeChat
 * helper. When a payment succeeds, loadGoldInfo runs again to refresh the balance.
 */
package com.tortelix.douyue.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.VipBuyAdapter;
import com.tortelix.douyue.bean.PayInfo;
import com.tortelix.douyue.bean.VipBuyInfo;
import com.tortelix.douyue.pay.alipay.AlipayHelper;
import com.tortelix.douyue.pay.wxpay.WxPayHelper;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.view.popup.PayPopupWindow;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GoldCenterActivity extends BaseActivity {
	private ListView listView;
	private View headerView, footerView;
	private TextView myGoldText, footerDesText;

	/**
	 * Still null when initViews builds the adapter; each successful loadGoldInfo replaces it with
	 * the parsed "result" array and hands it to the adapter through setList.
	 */
	private List<VipBuyInfo> vipBuyInfos;
	private VipBuyAdapter adapter;
	private int payType = 1;// 支付类型  1:支付宝  2:微信
	
	/**
	 * Index into the adapter list, not a ListView position; createOrder reads it, so it must be
	 * set before a payment option is chosen.
	 */
	private int selectedPosition;
	private PayPopupWindow payPopup;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gold_center);
		initViews();
		initListeners();
		loadGoldInfo();
	}

	private void initViews() {
		toolbar_title.setText(R.string.str_call_package);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.lv_gold_center);
		headerView = LayoutInflater.from(mContext).inflate( R.layout.view_goldcenter_header, null);
		myGoldText = (TextView) headerView.findViewById(R.id.tv_my_gold);
		footerView = LayoutInflater.from(mContext).inflate( R.layout.view_goldcenter_footer, null);
		footerDesText = (TextView) footerView.findViewById(R.id.tv_footer_des);
		adapter = new VipBuyAdapter(mContext, vipBuyInfos);
		// Header and footer are added before setAdapter, which older Android versions require, and
		// are passed as not selectable.
		listView.addHeaderView(headerView, null, false);
		listView.addFooterView(footerView, null, false);
		listView.setAdapter(adapter);
	}
	
	private void initListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header takes ListView position 0, so position 3 becomes index 2; tapping the
				// header gives -1 and is ignored, and no popup opens.
				selectedPosition = position-1;
				if(selectedPosition < 0){
					return;
				}
				payPopup = new PayPopupWindow(mContext, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (payPopup != null) {
							payPopup.dismiss();
						}
						// Dismisses first, then records the chosen method in payType before
						// createOrder, which sends it as "paytype" and uses it again to pick the
						// payment helper.
						switch (v.getId()) {
						case R.id.ll_alipay:
							payType = 1;
							createOrder();
							break;
						case R.id.ll_wxpay:
							payType = 2;
							createOrder();
							break;
						}
					}
				});
				payPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}

	private void loadGoldInfo() {
		// The token is built from the user id and this exact timestamp, so both are sent together
		// and must come from the same value.
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId + "");
		params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
		HttpUtils.post(mContext, "DYGetTimesItem.ashx", params, new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				// -999 stays the code when the reply cannot be parsed, and the connection-error
				// toast is shown.
				int code = -999;
				String des = "", mineGold = "", footerDes = "";
				try {
					JSONObject json = new JSONObject(response);
					// A reply that parses but has no "code" counts as 1, so it is handled as
					// success.
					code = json.optInt("code", 1);
					des = json.optString("des");
					mineGold = json.optString("ext5");
					footerDes = json.optString("ext6");
					vipBuyInfos = JSON.parseArray(json.optString("result"), VipBuyInfo.class);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					if (code > 0) {// valid result
						adapter.setList(vipBuyInfos);
						myGoldText.setText(mineGold);
						if (!TextUtils.isEmpty(footerDes)) {
							footerDesText.setText(footerDes);
							footerDesText.setVisibility(View.VISIBLE);
						} else {
							footerDesText.setVisibility(View.GONE);
						}
					} else if (code == -999) {// server connect
												// error
						AppUtils.showToastRes(mContext, R.string.connct_error);
					} else {
						if (!TextUtils.isEmpty(des)) {
							AppUtils.showToast(mContext, des);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void createOrder(){
		// Reads the item from the adapter's current list at selectedPosition, so a reload between
		// the tap and this call could point to a different item.
		final VipBuyInfo buyInfo = adapter.getList().get(selectedPosition);
		final long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId + "");
		params.put("itemid", buyInfo.getVipID());
		params.put("paytype", payType + "");
		params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
		HttpUtils.post(mContext, "DYAddVipOrder.ashx", params, new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				int code = -999;
				String des = "";
				PayInfo payInfo = null;
				try {
					JSONObject json = new JSONObject(response);
					code = json.optInt("code", 1);
					des = json.optString("des");
					payInfo = JSON.parseObject(json.optString("result"), PayInfo.class);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					// Without payment data, a positive code is turned into -999, so the user sees
					// the connection-error toast instead of a payment attempt.
					if (payInfo == null) {
						if (code > 0) {
							code = -999;
						}
					} else {
						// Signs the request timestamp together with the returned price and
						// compares the result to the moneyToken from the server. Any mismatch is
						// handled as -999, so that price is never passed to a payment helper.
						String moneyToken = SignUtils.buildSign(timestamp+"", payInfo.getPrice());
						if(!moneyToken.equals(payInfo.getMoneyToken())){
							code = -999;
						}
					}
					// A positive code here means payInfo is non-null and its moneyToken matched,
					// so its getters can be called.
					if (code > 0) {// valid result
						String orderNo = payInfo.getOrderID();
						String priKey = payInfo.getPrivateKey();
						String partner = payInfo.getPartner();
						String seller = payInfo.getSeller();
						String wxPartner = payInfo.getWXPartner();
						String wxKey = payInfo.getWXKey();
						if(payType == 1){
							AlipayHelper alipayHelper = new AlipayHelper((Activity)mContext, priKey, partner, seller, buyInfo.getVipTitle(),orderNo, payInfo.getPrice());
							alipayHelper.pay();
							alipayHelper.setPayCallback(new AlipayHelper.AlipayCallback() {
								@Override
								public void onPaySuccess() {
									loadGoldInfo();
									AppUtils.showToastRes(mContext, R.string.pay_success);
									setResult(RESULT_OK);
								}
							});
						}else if(payType == 2){
							// An unparsable price leaves tempPrice at 0.0 instead of failing the
							// order.
							double tempPrice = 0.0;
							try {
								tempPrice = Double.parseDouble(payInfo.getPrice());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							// The price is multiplied by 100 before formatting; for example "12.5"
							// gives 1250.0.
							WxPayHelper wxPayHelper = new WxPayHelper((Activity)mContext, wxPartner, wxKey, buyInfo.getVipTitle(), orderNo, AppUtils.formatDouble(tempPrice*100), true);
							// The callback is set through a static method on WxPayHelper, not on
							// the wxPayHelper instance, and is set before pay is called.
							WxPayHelper.setPayCallback(new WxPayHelper.PayCallback() {
								@Override
								public void onPaySuccess() {
									loadGoldInfo();
									AppUtils.showToast(mContext, getResources().getString(R.string.pay_success));
									setResult(RESULT_OK);
								}
							});
							wxPayHelper.pay();
						}
					} else if (code == -999) {// server connect
												// error
						AppUtils.showToastRes(mContext, R.string.connct_error);
					} else {
						if (!TextUtils.isEmpty(des)) {
							AppUtils.showToast(mContext, des);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
