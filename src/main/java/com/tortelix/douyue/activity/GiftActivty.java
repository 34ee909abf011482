/*
 * Lets the user pick a gift from a grid and send it to the person whose id arrives in the intent.
 * loadGiftList fetches the gift list, the user's gold balance and helper texts from the server,
 * and runs again when the recharge screen returns OK. A tap checks the balance against the gift's
 * price, then sends at once, asks for confirmation first, or offers recharging. On success
 * sendGift subtracts the price from the local balance and then either closes the page or stays
 * open, depending on the reply code.
 */
package com.tortelix.douyue.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.GiftAdapter;
import com.tortelix.douyue.bean.GiftInfo;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.util.AppUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 送礼页面
 */
public class GiftActivty extends BaseActivity {
	private GridView giftGrid;//礼物列表
	private TextView myGoldView;//我的金币
	private TextView getGoldView;//金币赠送说明
	/**
	 * Local copy of the balance, set from the reply's ext field and reduced after each successful
	 * send. It stays 0 until the first load parses.
	 */
	private int myGold;//我的金币
	private List<GiftInfo> gifts;//礼物列表
	private GiftInfo selectedGift;//选中的礼物
	private GiftAdapter adapter;//礼物列表适配器
	/**
	 * Read from the intent under its key as spelled, with 0 when the extra is absent.
	 */
	private int personId;//要送礼物的用户id
	private String extraText3;
	/**
	 * Taken from ext4 of the gift-list reply. When it is empty, the low-balance dialog falls back
	 * to a string resource and stores it here.
	 */
	private String goldShortMessage;//金币余额不足提示

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift);
		personId=getIntent().getIntExtra("intent_pesonid", 0);
		initViews();
		setListeners();

		loadGiftList();
	}

	private void initViews() {
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_title.setText(R.string.gift);
		myGoldView=(TextView)findViewById(R.id.tv_my_gold);
		getGoldView=(TextView)findViewById(R.id.tv_get_gold);
		giftGrid=(GridView)findViewById(R.id.gv_gift);
		// The adapter starts with no list and is filled by loadGiftList once the reply arrives.
		adapter=new GiftAdapter(mContext, null);
		giftGrid.setAdapter(adapter);
	}

	private void setListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		
		giftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedGift=adapter.getItem(position);
				// The price check comes first: with 20 gold and a 30-gold gift the low-balance
				// dialog opens and nothing is sent. Otherwise a sureID of 1 sends at once, and any
				// other value asks for confirmation using the gift's wish text.
				if(myGold < selectedGift.getGold())//金币余额不足
				{
					showGoldShortDialog();
				}
				else
				{
					if(selectedGift.getSureID()==1)//不用二次确认直接赠送
					{
						sendGift();
					}
					else//需要二次确认赠送
					{
						showWishConfirmDialog();
					}
				}
				
			}
		});
	}
	private void loadGiftList() {
		long timestamp=new Date().getTime();
		Map<String,String> params=new HashMap<String,String>();
		params.put("userid",mUserId+"");
		params.put("timestamp", timestamp + "");
		params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
		HttpUtils.post(mContext, "DYGetGiftList.ashx", params, new HttpCallback() {
			@Override
			public void onSuccess(String data) {
				// The value -999 survives only a body that is not JSON, and a missing code field
				// reads as 1 (success). An error partway through the first try leaves the later
				// fields at their empty defaults.
				int code=-999;
				String des="";
				String extText="";
				String extText2="";
				String extText3="";
				String extText4="";
				try {
					JSONObject jsonObject=new JSONObject(data);
					code=jsonObject.optInt("code", 1);
					des=jsonObject.optString("des");
					extText=jsonObject.optString("ext");
					extText2=jsonObject.optString("ext2");
					extText3=jsonObject.optString("ext3");
					extText4=jsonObject.optString("ext4");
					
					jsonObject.optString("ext5");

					String resultJson=jsonObject.optString("result");
					gifts= JSON.parseArray(resultJson, GiftInfo.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if(code > 0)
					{
						adapter.setList(gifts);
						try {
							// A non-numeric ext leaves myGold at its previous value, and that
							// value is still shown below.
							myGold=Integer.parseInt(extText);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						myGoldView.setText(getResources().getString(R.string.my_gold_with_count, myGold + ""));
						myGoldView.setVisibility(View.VISIBLE);
						
						GiftActivty.this.extraText3 = extText3;
						GiftActivty.this.goldShortMessage = extText4;
						if(!TextUtils.isEmpty(extText2))
						{
							// ext2 is comma-separated, and only its first part is used, as the
							// intro link text. Fewer than three parts returns early and leaves the
							// link without text, visibility or click handler.
							String[] arr = extText2.split(",");
                            if(arr.length < 3)
                                return;
							if(!TextUtils.isEmpty(arr[0]))
								getGoldView.setText(arr[0]);
							
							if(!TextUtils.isEmpty(arr[0]))
								getGoldView.setVisibility(View.VISIBLE);
							else
								getGoldView.setVisibility(View.GONE);
			
							// The link opens the intro dialog; the listener is set again on each
							// successful load.
							getGoldView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showGiftIntroDialog();
								}
							});
						}
					}
					else if(code == -999) 
						AppUtils.showToastRes(mContext, R.string.connct_error);
					else if(!TextUtils.isEmpty(des))
						AppUtils.showToast(mContext, des);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}
	
	private void showWishConfirmDialog(){
		AlertDialog.Builder builder=AppUtils.createAlertDialogBuilder(mContext);
		// The message is the selected gift's own wish description. Confirm sends the gift; cancel
		// only closes the dialog.
		builder.setMessage(selectedGift.getWishDes())
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendGift();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void sendGift() {
		long timestamp=new Date().getTime();
		Map<String,String> params=new HashMap<String,String>();
		params.put("userid",mUserId+"");
		params.put("timestamp", timestamp + "");
		params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
		params.put("personid", personId + "");
		params.put("giftid", selectedGift.getGiftID() + "");
		// Another gift may be tapped before the reply; the balance takes this one's price.
		final GiftInfo sentGift = selectedGift;
		HttpUtils.post(mContext, "DYAddGiftPerson.ashx", params, new HttpCallback() {
			@Override
			public void onSuccess(String data) {
				int code=-999;
				String des="";
				try {
					JSONObject jsonObject=new JSONObject(data);
					code=jsonObject.optInt("code", 1);
					des=jsonObject.optString("des");					
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if(code > 0)
					{
						if(!TextUtils.isEmpty(des))
							AppUtils.showToast(mContext, des);
						// The balance is updated locally instead of being fetched again: 100 gold
						// minus a 30-gold gift shows 70.
						myGold=myGold-sentGift.getGold();
						myGoldView.setText(getResources().getString(R.string.my_gold_with_count, myGold + ""));
						myGoldView.setVisibility(View.VISIBLE);
						// Code 999 keeps the page open so another gift can be sent; any other
						// positive code closes it.
						if(code!=999){
							finish();
						}
					}
					else if(code == -999)
						AppUtils.showToastRes(mContext, R.string.connct_error);
					else if(!TextUtils.isEmpty(des))
						AppUtils.showToast(mContext, des);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}
	/**
	 * 显示金币余额不足弹窗
	 */
	private void showGoldShortDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
		if(TextUtils.isEmpty(goldShortMessage))
			goldShortMessage = getResources().getString(R.string.dialog_gold_short);
		builder.setMessage(goldShortMessage)
		.setPositiveButton(R.string.go_recharge, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent =new Intent(mContext,GoldCenterActivity.class);
				// Request code 114 ties the recharge screen to onActivityResult, which reloads the
				// list and the balance.
				startActivityForResult(intent, 114);
			}
		})
		.setNegativeButton(R.string.get_it, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * 显示金币赠送小按钮点击弹窗
	 */
	private void showGiftIntroDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.view_dlg_gift_intro, null);
		builder.setView(view);
		// The dialog is not cancelable, so only its two buttons close it.
		builder.setCancelable(false);
		final Dialog dialog = builder.create();
		TextView confirm1View = (TextView) view.findViewById(R.id.tv_confirm1);
		TextView confirm2View = (TextView) view.findViewById(R.id.tv_confirm2);
		
		LinearLayout panel = (LinearLayout) view.findViewById(R.id.ll_gift_intro_panel);
		ViewGroup.LayoutParams params = panel.getLayoutParams();
		// The panel width is three quarters of the screen, so a 1080-pixel screen gives 810. The
		// params object is changed in place before the dialog is shown.
		params.width = AppUtils.getScreenWidth(mContext) * 3 / 4;
		
		confirm1View.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//去充值
				Intent intent =new Intent(mContext,GoldCenterActivity.class);
				startActivityForResult(intent, 114);
			}
		});
		confirm2View.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 114 reloads; a cancelled recharge keeps the old balance on
		// screen.
		if(resultCode == Activity.RESULT_OK && requestCode == 114) {
			loadGiftList();
		}
	}

}
