/*
 * Shows step 8 of 9 of sign-up and works the same way as step 7. It has rows of four single-choice
 * text views labelled from the smoking and drinking string arrays, and the first view of each row
 * is preselected and recorded. A tap stores that view's string and clears the selection on the
 * other views in its row. Next copies both choices into the static LoginActivity.sharedUserInfo
 * and starts Register9Activity with request code 103. A RESULT_OK back from it makes this activity
 * return RESULT_OK and finish as well.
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
public class Register8Activity extends BaseSimpleActivity {

	private TextView[] smokingViews;
	private TextView[] drinkingViews;
	private String selectedSmoking;
	private String selectedDrinking;
	private String[] smokingNames;
	private String[] drinkingNames;
	private TextView nextButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register8);
		initViews();
		initListeners();
	}
	
	private void initViews()
	{
		smokingNames=getResources().getStringArray(R.array.smoking);
		drinkingNames=getResources().getStringArray(R.array.drinking);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText("8/9");
		toolbar_tv_right.setTextColor(getResources().getColor(R.color.text_hint_color));
		// There are exactly four views per row, so both string arrays need at least four entries
		// for the labelling loops.
		smokingViews=new TextView[]{(TextView)findViewById(R.id.tv_smoking1),(TextView)findViewById(R.id.tv_smoking2),(TextView)findViewById(R.id.tv_smoking3),(TextView)findViewById(R.id.tv_smoking4)};
		smokingViews[0].setSelected(true);
		selectedSmoking=smokingNames[0];
		for(int i=0;i<smokingViews.length;i++)
			smokingViews[i].setText(smokingNames[i]);	

		drinkingViews=new TextView[]{(TextView)findViewById(R.id.tv_drinking1),(TextView)findViewById(R.id.tv_drinking2),(TextView)findViewById(R.id.tv_drinking3),(TextView)findViewById(R.id.tv_drinking4)};
		drinkingViews[0].setSelected(true);
		selectedDrinking=drinkingNames[0];
		for(int i=0;i<drinkingViews.length;i++)
			drinkingViews[i].setText(drinkingNames[i]);		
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
		
		for (int i = 0; i < smokingViews.length; i++) {
			// index is fixed for each listener; the inner loop sets selected only on the view at
			// that position, so one view per row stays highlighted.
			final int index=i;
			smokingViews[i].setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					selectedSmoking=smokingNames[index];
					for (int j = 0; j < smokingViews.length; j++) 
						if(index==j)
							smokingViews[j].setSelected(true);
						else
							smokingViews[j].setSelected(false);
				}
			});
		}
		
		for (int i = 0; i < drinkingViews.length; i++) {
			final int index=i;
			drinkingViews[i].setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					selectedDrinking=drinkingNames[index];
					for (int j = 0; j < drinkingViews.length; j++) 
						if(index==j)
							drinkingViews[j].setSelected(true);
						else
							drinkingViews[j].setSelected(false);
				}
			});
		}
		
		nextButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// These writes happen before Register9Activity starts, because that step reads
				// sharedUserInfo to build the registration request.
				LoginActivity.sharedUserInfo.setSmoking(selectedSmoking);
				LoginActivity.sharedUserInfo.setDrinking(selectedDrinking);
				Intent intent = new Intent(mContext, Register9Activity.class);
				startActivityForResult(intent,103);
			}});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Passes success up to Register7Activity, which finishes the same way; any other result
		// keeps this step on screen.
		if(resultCode==RESULT_OK&&requestCode==103){
			setResult(RESULT_OK);
			finish();
		}
	}
}
