/*
 * Entry screen with register and login buttons, each opening LoginActivity in the matching mode.
 * It closes any running main-tab screen when created, and finishes itself once either flow returns
 * RESULT_OK.
 */
package com.tortelix.douyue.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tortelix.douyue.R;

/**登录注册相同界面
 */
public class LoginOrRegisterActivity extends BaseSimpleActivity{
	private TextView loginButton,registerButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginorregister);
		
		//如果是主页面的话，关闭主页面
		if(MainTabActivity.getInstance()!=null){
			MainTabActivity.getInstance().finish();
		}
		
		initViews();
		bindListeners();
	}
	private void initViews(){
		loginButton = (TextView)this.findViewById(R.id.tv_login);
		registerButton = (TextView) this.findViewById(R.id.tv_register);
	}
	
	private void bindListeners(){
		registerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,LoginActivity.class);
				intent.putExtra("", 0); //0注册 1登录
				// Request codes 103 and 104 are the ones onActivityResult accepts; any other code
				// is ignored.
				startActivityForResult(intent, 103);
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,LoginActivity.class);
				intent.putExtra("", 1); //0注册 1登录
				startActivityForResult(intent, 104);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Either flow ends here only when LoginActivity returns RESULT_OK; a cancel or back press
		// keeps this screen open.
		if(resultCode == RESULT_OK){ //登录成功后关闭当前界面
			switch (requestCode) {
			case 103: //从注册进来的login
			case 104: //从登录进来的login
				finish();
				break;
			default:
				break;
			}
		}
	}
}
