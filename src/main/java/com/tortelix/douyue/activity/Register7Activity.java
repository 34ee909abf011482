/*
 * Shows step 7 of 9 of sign-up. It has two rows of five single-choice text views, labelled from
 * the liveroom and child string arrays, and the first view of each row is preselected. A tap
 * records that view's string and makes it the only selected view in its row. Next writes both
 * strings into the static LoginActivity.sharedUserInfo, which later steps read, and opens
 * Register8Activity with request code 103. When that returns RESULT_OK, this activity also returns
 * RESULT_OK and finishes, so each earlier step closes once the last one succeeds.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.tortelix.douyue.R;

@SuppressLint("NewApi")
public class Register7Activity extends BaseSimpleActivity {

	private TextView[] liveroomViews;
	private TextView[] childViews;
	/**
	 * Both selections start as entry 0 of their array, so Next works even if the user taps
	 * nothing.
	 */
	private String selectedLiveroom;
	private String selectedChild;
	private String[] liveroomNames;
	private String[] childNames;
	private TextView nextButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register7);
		initViews();
		initListeners();
	}
	
	private void initViews()
	{
		liveroomNames=getResources().getStringArray(R.array.liveroom);
		childNames=getResources().getStringArray(R.array.child);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText("7/9");
		toolbar_tv_right.setTextColor(getResources().getColor(R.color.text_hint_color));
		// Each string array needs at least five entries, or the labelling loop below throws
		// ArrayIndexOutOfBoundsException; entries past the fifth are never shown.
		liveroomViews=new TextView[]{(TextView)findViewById(R.id.tv_liveroom1),(TextView)findViewById(R.id.tv_liveroom2),(TextView)findViewById(R.id.tv_liveroom3),(TextView)findViewById(R.id.tv_liveroom4),(TextView)findViewById(R.id.tv_liveroom5)};
		liveroomViews[0].setSelected(true);
		selectedLiveroom=liveroomNames[0];
		for(int i=0;i<liveroomViews.length;i++)
			liveroomViews[i].setText(liveroomNames[i]);	

		childViews=new TextView[]{(TextView)findViewById(R.id.tv_child1),(TextView)findViewById(R.id.tv_child2),(TextView)findViewById(R.id.tv_child3),(TextView)findViewById(R.id.tv_child4),(TextView)findViewById(R.id.tv_child5)};
		childViews[0].setSelected(true);
		selectedChild=childNames[0];
		for(int i=0;i<childViews.length;i++)
			childViews[i].setText(childNames[i]);		
		
		nextButton=(TextView)findViewById(R.id.tv_next_step);
	}
	
	private void initListeners()
	{
		toolbar_iv_left.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				onBack();
			}
		});
		
		for (int i = 0; i < liveroomViews.length; i++) {
			// Each listener captures its own copy of the index, because the loop variable i
			// changes and cannot be read inside the anonymous class.
			final int index=i;
			liveroomViews[i].setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					selectedLiveroom=liveroomNames[index];
					for (int j = 0; j < liveroomViews.length; j++) 
						if(index==j)
							liveroomViews[j].setSelected(true);
						else
							liveroomViews[j].setSelected(false);
				}
			});
		}
		
		for (int i = 0; i < childViews.length; i++) {
			final int index=i;
			childViews[i].setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					selectedChild=childNames[index];
					for (int j = 0; j < childViews.length; j++) 
						if(index==j)
							childViews[j].setSelected(true);
						else
							childViews[j].setSelected(false);
				}
			});
		}
		
		nextButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				LoginActivity.sharedUserInfo.setLiveroom(selectedLiveroom);
				LoginActivity.sharedUserInfo.setChild(selectedChild);
				Intent intent = new Intent(mContext, Register8Activity.class);
		   		startActivityForResult(intent, 103);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a successful result from the request started by Next ends this step; a cancel or
		// back press leaves it open for changes.
		if(resultCode==RESULT_OK&&requestCode==103){
			setResult(RESULT_OK);
			finish();
		}
	}
}
