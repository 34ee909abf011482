/*
 * Lets the signed-in user freeze their account. Six reason rows each toggle a 0/1 flag, and a
 * free-text box supplies a filtered summary. Tapping the freeze button captures that summary and
 * asks for confirmation; only the confirm button calls submitFreeze, which posts the six flags and
 * the summary with a signed token. A positive reply opens a non-cancelable success dialog whose
 * button logs the user out, closes the main tab screen if one is still held and opens the login
 * screen. The flags and the summary are instance state shared between the click handlers and the
 * request builder.
 */
package com.tortelix.douyue.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.application.MyApplication;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.TextFilterUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 冻结账号页面
 */
public class FreezeUserActivity extends BaseActivity {

	private LinearLayout reason1Layout;//冻结原因1
	private LinearLayout reason2Layout;//冻结原因2
	private LinearLayout reason3Layout;//冻结原因3
	private LinearLayout reason4Layout;//冻结原因4
	private LinearLayout reason5Layout;//冻结原因5
	private LinearLayout reason6Layout;//冻结原因6

    private ImageView reason1Icon;//冻结原因1选中状态
    private ImageView reason2Icon;//冻结原因2选中状态
    private ImageView reason3Icon;//冻结原因3选中状态
    private ImageView reason4Icon;//冻结原因4选中状态
    private ImageView reason5Icon;//冻结原因5选中状态
    private ImageView reason6Icon;//冻结原因6选中状态

	private EditText feedbackEdit;//其他原因

	private TextView freezeButton;//冻结

	/**
	 * Each flag is 0 or 1 and is sent unchanged as item1 to item6. The click handler for a row
	 * flips the flag and swaps that row's icon together, so the icon and the flag stay in step.
	 */
	private int reason1Checked=0;
	private int reason2Checked=0;
	private int reason3Checked=0;
	private int reason4Checked=0;
	private int reason5Checked=0;
	private int reason6Checked=0;

	/**
	 * Set on each freeze tap, before the confirm dialog opens, and read later by submitFreeze.
	 */
	private String summary="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freeze);
		// initViews must run before setListeners, because setListeners attaches handlers to the
		// views that initViews looks up.
		initViews();
		setListeners();
	}

	private void initViews() {
		toolbar_title.setText(R.string.str_freeze_account);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		reason1Layout=(LinearLayout)findViewById(R.id.ll_freeze_reason1);
		reason2Layout=(LinearLayout)findViewById(R.id.ll_freeze_reason2);
		reason3Layout=(LinearLayout)findViewById(R.id.ll_freeze_reason3);
		reason4Layout=(LinearLayout)findViewById(R.id.ll_freeze_reason4);
		reason5Layout=(LinearLayout)findViewById(R.id.ll_freeze_reason5);
		reason6Layout=(LinearLayout)findViewById(R.id.ll_freeze_reason6);

		reason1Icon=(ImageView)findViewById(R.id.iv_freeze_reason1);
		reason2Icon=(ImageView)findViewById(R.id.iv_freeze_reason2);
		reason3Icon=(ImageView)findViewById(R.id.iv_freeze_reason3);
		reason4Icon=(ImageView)findViewById(R.id.iv_freeze_reason4);
		reason5Icon=(ImageView)findViewById(R.id.iv_freeze_reason5);
		reason6Icon=(ImageView)findViewById(R.id.iv_freeze_reason6);


		feedbackEdit=(EditText)findViewById(R.id.et_feedback);
		freezeButton=(TextView)findViewById(R.id.tv_freeze);
	}
	private void setListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar arrow builds a back-key down event and hands it to onKeyDown, so it
				// takes the same path as the hardware back key instead of calling finish directly.
				KeyEvent backKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, backKeyEvent);
			}
		});
		reason1Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // A 0 becomes 1 with the checked icon, and any other value becomes 0 with the
                // unchecked icon. The five rows below repeat this, each with its own flag and
                // icon.
                if(reason1Checked==0)
                {
                    reason1Checked=1;
                    reason1Icon.setImageResource(R.drawable.ico_checked);
                }
                else
                {
                    reason1Checked=0;
                    reason1Icon.setImageResource(R.drawable.ico_unchecked);
                }

			}
		});
		reason2Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(reason2Checked==0)
                {
                    reason2Checked=1;
                    reason2Icon.setImageResource(R.drawable.ico_checked);
                }
                else
                {
                    reason2Checked=0;
                    reason2Icon.setImageResource(R.drawable.ico_unchecked);
                }

			}
		});
        reason3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(reason3Checked==0)
                {
                    reason3Checked=1;
                    reason3Icon.setImageResource(R.drawable.ico_checked);
                }
                else
                {
                    reason3Checked=0;
                    reason3Icon.setImageResource(R.drawable.ico_unchecked);
                }
            }
        });

        reason4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(reason4Checked==0)
                {
                    reason4Checked=1;
                    reason4Icon.setImageResource(R.drawable.ico_checked);
                }
                else
                {
                    reason4Checked=0;
                    reason4Icon.setImageResource(R.drawable.ico_unchecked);
                }
            }
        });


        reason5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(reason5Checked==0)
                {
                    reason5Checked=1;
                    reason5Icon.setImageResource(R.drawable.ico_checked);
                }
                else
                {
                    reason5Checked=0;
                    reason5Icon.setImageResource(R.drawable.ico_unchecked);
                }
            }
        });


        reason6Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(reason6Checked==0)
                {
                    reason6Checked=1;
                    reason6Icon.setImageResource(R.drawable.ico_checked);
                }
                else
                {
                    reason6Checked=0;
                    reason6Icon.setImageResource(R.drawable.ico_unchecked);
                }
            }
        });



		freezeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The text is trimmed, then filtered, and captured here before the dialog opens,
                // so submitFreeze sends what was in the box at tap time.
                summary= TextFilterUtil.filterText(mContext,feedbackEdit.getText().toString().trim());
				showConfirmDialog();
			}
		});
	}
	/**
	 * 提交冻结数据
	 */
	private void submitFreeze()
	{
		// One timestamp reading serves both the timestamp field and the signed token, so the
		// server receives the same value the token was built from.
		long timestamp=new Date().getTime();
		Map<String,String> params=new HashMap<String,String>();

		params.put("timestamp",timestamp+"");
		params.put("userid",mUserId+"");
		params.put("token", SignUtils.buildSignWithUser(mUserId,timestamp));
        // Every item is "0" or "1" from the matching flag, and all six are sent even when none is
        // checked.
        params.put("item1", reason1Checked + "");
        params.put("item2", reason2Checked + "");
        params.put("item3", reason3Checked + "");
        params.put("item4", reason4Checked + "");
        params.put("item5", reason5Checked + "");
        params.put("item6", reason6Checked + "");
		params.put("summary", summary);

		HttpUtils.post(mContext, "DYUserFreeze.ashx", params, new HttpCallback() {
			@Override
			public void onSuccess(String data) {
				// The value -999 survives only if the body fails to parse as JSON. A parsed body
				// without a code field reads as 1 and counts as success.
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
					// A positive code opens the success dialog, and -999 shows the generic
					// connection-error toast. Any other code shows the server's des text as a
					// toast, or nothing when des is empty.
					if(code > 0){
						showSuccessDialog();
					} else if(code == -999) {
						AppUtils.showToastRes(mContext, R.string.connct_error);
					} else if(!TextUtils.isEmpty(des)){
						AppUtils.showToast(mContext, des);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}
	/**
	 *弹出确认的消息弹出框
	 */
	private void showConfirmDialog(){
		AlertDialog.Builder builder=AppUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_freeze)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			// The request goes out only after confirming. Cancel just closes the dialog and leaves
			// the flags and summary as they are.
			submitFreeze();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
		
	}
    private void showSuccessDialog(){
        AlertDialog.Builder builder=AppUtils.createAlertDialogBuilder(mContext);
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so its
        // button, which logs out, is the only exit.
        builder.setMessage(R.string.str_freeze_success)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Logout runs first. The main tab screen is then finished if its static
                        // instance is still set, and the login screen is started.
                        MyApplication.getInstance().logout();
                        if(null != MainTabActivity.getInstance()){
                            MainTabActivity.getInstance().finish();
                        }
                        startActivity(new Intent(mContext, LoginOrRegisterActivity.class));
                    }
                }).setCancelable(false);
        builder.create().show();

    }
}
