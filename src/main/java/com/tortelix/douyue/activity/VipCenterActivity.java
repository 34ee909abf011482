/*
 * Shows purchasable membership items in a list between a header image and a footer with a pay
 * button, then orders the selected item and hands it to a payment helper. loadVipItems fills the
 * adapter from the server and selects the first row, item clicks move selectedIndex, and the pay
 * popup sets payType before createOrder reads both. Both requests send a timestamp, the user id
 * and a SignUtils token over that pair. The order reply is accepted only if its price signature
 * matches one recomputed from the same timestamp, and a completed payment sets RESULT_OK.
 */
package com.tortelix.douyue.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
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

public class VipCenterActivity extends BaseActivity {
	
	private ListView listView;
	private View headerView;
	private View footerView;
	private ImageView vipPicView;
	private TextView payText, footerDesText, footerSubText;
	
	private List<VipBuyInfo> vipItems;
	private VipBuyAdapter adapter;
	
	/**
	 * Row index in the adapter's list, not counting the header. It starts at 0 to match the row
	 * that loadVipItems selects.
	 */
	private int selectedIndex;
	
	private PayPopupWindow payPopup;
	// 1 = Alipay, 2 = WeChat Pay
	private int payType = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_center);
		initViews();
		bindListeners();
		loadVipItems();
	}

	private void initViews() {
		toolbar_title.setText(R.string.str_member);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.lv_vipcenter);
		headerView = LayoutInflater.from(mContext).inflate(R.layout.view_vipcenter_header, null);
		vipPicView = (ImageView) headerView.findViewById(R.id.iv_vip_pic);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vipPicView.getLayoutParams();
		// The header image is 3/5 of the screen width tall, e.g. 648 px on a 1080 px wide screen.
		params.height = AppUtils.getScreenWidth(mContext) * 3 / 5;
		vipPicView.setLayoutParams(params);
		footerView = LayoutInflater.from(mContext).inflate(R.layout.view_vipcenter_footer, null);
		payText = (TextView) footerView.findViewById(R.id.tv_pay);
		footerDesText = (TextView) footerView.findViewById(R.id.tv_footer_des);
		footerSubText = (TextView) footerView.findViewById(R.id.tv_footer_des1);
		// vipItems is still null at this point; the real list arrives later through
		// adapter.setList.
		adapter = new VipBuyAdapter(mContext, vipItems);
		// Header and footer are added as non-selectable, and the header is why list positions are
		// offset by one.
		listView.addHeaderView(headerView, null, false);
		listView.addFooterView(footerView, null, false);
		listView.setAdapter(adapter);
	}

	private void bindListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header view takes position 0
				selectedIndex = position - 1;
				if (selectedIndex < 0) {
		            return;
				}
				adapter.setSelected(selectedIndex);
			}
		});
		payText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A fresh popup is built on each press. Tapping a payment row dismisses it,
				// records payType and places the order; any other click only dismisses.
				payPopup = new PayPopupWindow(mContext, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (payPopup != null) {
							payPopup.dismiss();
						}
						switch (v.getId()) {
						case R.id.ll_alipay:
							payType = 1;
							createOrder();
							break;
						case R.id.ll_wxpay:
							payType = 2;
							createOrder();
							break;
						default:
							break;
						}
					}
				});
				payPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}
	
	/**
	 * The token signs the user id together with the same millisecond timestamp sent alongside it.
	 */
	private void loadVipItems() {
		Date d = new Date();
		long timestamp = d.getTime();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("timestamp", "" + timestamp);
		paramMap.put("userid", "" + mUserId);
		paramMap.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
		HttpUtils.post(mContext, "DYGetVipItem.ashx", paramMap, new HttpCallback() {
			
			@Override
			public void onSuccess(String t) {
				// -999 survives only if the reply cannot be parsed, and then means a connection
				// error. A reply that lacks "code" counts as 1, which is success.
				int code = -999;
				String des = "";
				String headPicUrl = "";
				String footDesc = "";
		        try {
					JSONObject jo = new JSONObject(t);
		            code = jo.optInt("code", 1);
		            des = jo.optString("des");
		            headPicUrl = jo.optString("ext5");
		            footDesc = jo.optString("ext6");
		            vipItems = JSON.parseArray(jo.optString("result"), VipBuyInfo.class);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        try {
			        if (code > 0) {
			        	payText.setVisibility(View.VISIBLE);
			        	adapter.setList(vipItems);
			            // Selecting row 0 matches the initial selectedIndex, so the pay button
			            // works without a tap.
			            adapter.setSelected(0);
			        	// An empty URL hides the header image; otherwise Glide loads it as a
			        	// center-cropped bitmap with no animation.
			        	if (!TextUtils.isEmpty(headPicUrl)) {
			        		vipPicView.setVisibility(View.VISIBLE);
			        		Glide.with(mContext).load(headPicUrl).asBitmap().centerCrop().dontAnimate().into(vipPicView);
			        	} else {
			        		vipPicView.setVisibility(View.GONE);
			        	}
			        	if (!TextUtils.isEmpty(footDesc)) {
			        		footerSubText.setVisibility(View.VISIBLE);
			        		footerSubText.setText(footDesc);
			        	} else {
			        		footerSubText.setVisibility(View.GONE);
			        	}
			        } else if (code == -999) {
			            AppUtils.showToastRes(mContext, R.string.connct_error);
			        } else if (!TextUtils.isEmpty(des)) {
			            // Any other non-positive code shows the server's message, if one was sent.
			            AppUtils.showToast(mContext, des);
			        }
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
		});
	}
	
	private void createOrder() {
		// Uses the row last chosen in the list, so loadVipItems must have filled the adapter
		// first.
		final VipBuyInfo vipBo = adapter.getList().get(selectedIndex);
		Date d = new Date();
		// Kept final so the reply handler can rebuild the price signature from the exact timestamp
		// this request sent.
		final long timestamp = d.getTime();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("timestamp", "" + timestamp);
		paramMap.put("userid", "" + mUserId);
		paramMap.put("itemid", vipBo.getVipID());
		paramMap.put("paytype", "" + payType);
		paramMap.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
		HttpUtils.post(mContext, "DYAddVipOrder.ashx", paramMap, new HttpCallback() {
			
			@Override
			public void onSuccess(String t) {
				String des = "";
				int code = -999;
				PayInfo payInfo = null;
		        try {
					JSONObject jo = new JSONObject(t);
		            code = jo.optInt("code", 1);
		            des = jo.optString("des");
		            payInfo = JSON.parseObject(jo.optString("result"), PayInfo.class);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        try {
		        	// Treat the order as failed when the price signature does not match
		        	if (payInfo == null) {
		        		// A positive code with no parseable order data is downgraded to the
		        		// connection-error case.
		        		if (code > 0) {
		        			code = -999;
		        		}
		        	} else {
		        		// The reply must carry a money token equal to a signature over this
		        		// request's timestamp and the returned price. A mismatch ends in the
		        		// connection-error toast.
		        		String moneyToken = SignUtils.buildSign(timestamp + "", payInfo.getPrice());
		        		if (!moneyToken.equals(payInfo.getMoneyToken())) {
		        			code = -999;
		        		}
		        	}
			        if (code > 0) {
			        	String orderID = payInfo.getOrderID();
			            String privateKey = payInfo.getPrivateKey();
			            String partnerAlipay = payInfo.getPartner();
			            String sellerAlipay = payInfo.getSeller();
			            String partnerWx = payInfo.getWXPartner();
			            String keyWx = payInfo.getWXKey();
			            // The first payment type passes the price string as given. The second
			            // multiplies it by 100 before AppUtils.formatDouble, so "12.5" becomes
			            // 1250.0.
			            if (payType == 1) {
		                    AlipayHelper payHelper = new AlipayHelper((Activity) mContext, privateKey, partnerAlipay, sellerAlipay, vipBo.getVipTitle(), orderID, payInfo.getPrice());
		                    payHelper.pay();
			            	payHelper.setPayCallback(new AlipayHelper.AlipayCallback() {
								
								@Override
								public void onPaySuccess() {
									// Success sets RESULT_OK but leaves this screen open.
									AppUtils.showToastRes(mContext, R.string.pay_success);
									setResult(RESULT_OK);
								}
							});
			            } else if (payType == 2) {
			            	double total = 0;
							try {
								// An unparseable price leaves total at 0.
								total = Double.parseDouble(payInfo.getPrice());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
		                    WxPayHelper payHelper = new WxPayHelper((Activity) mContext, partnerWx, keyWx, vipBo.getVipTitle(), orderID, AppUtils.formatDouble(total * 100), true);
	                    	// The callback is set through the class rather than payHelper, so it
	                    	// is shared by every WxPayHelper use, not tied to this order.
	                    	WxPayHelper.setPayCallback(new WxPayHelper.PayCallback() {
								
								@Override
								public void onPaySuccess() {
									AppUtils.showToast(mContext, getResources().getString(R.string.pay_success));
									setResult(RESULT_OK);
								}
							});
		                    payHelper.pay();
			            }
			        } else if (code == -999) {
			            AppUtils.showToastRes(mContext, R.string.connct_error);
			        } else if (!TextUtils.isEmpty(des)) {
			            AppUtils.showToast(mContext, des);
			        }
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
		});
	}
}
