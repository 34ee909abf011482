/*
 * Lists the provinces from the areas resource and, when one is tapped, shows the cities that
 * follow it in the same row. A tap on a city, or on a province whose row has no city, returns the
 * place to the hosting activity and closes this screen. The province tap sets the shared province
 * and cities fields, which the city tap and returnPlace then read, so a city can only be chosen
 * after its province.
 */
package com.tortelix.douyue.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.CityAdapter;
import com.tortelix.douyue.adapter.ProvinceAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 地区选择列表，由 AdrTabActivity 承载：点省份显示其城市，点城市（或没有城市的省份）返回所选地区
 */
public class AdrActivity extends BaseSimpleActivity {

	// R.array.areas: each row is a province followed by its cities, split by spaces.
	private String[] areas;
	private ListView cityList;
	private String province;
	private List<String> cities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adr);
		areas = getResources().getStringArray(R.array.areas);
		List<String> provinces = new ArrayList<String>();
		for (String area : areas) {
			// Only the first space-separated word is listed, so a row "P C1 C2" shows as "P".
			provinces.add(area.split(" ")[0]);
		}
		ListView provinceList = (ListView) findViewById(R.id.lv_province);
		cityList = (ListView) findViewById(R.id.lv_city);
		// Arrow mode: the arrow marks the provinces that have cities.
		provinceList.setAdapter(new ProvinceAdapter(this, provinces, false));
		provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The lists are rebuilt on every province tap. For the row "P C1 C2", removing
				// index 0 leaves province "P" and cities [C1, C2]. A row holding only "P" leaves
				// cities empty.
				cities = new ArrayList<String>(Arrays.asList(areas[position].split(" ")));
				province = cities.remove(0);
				if (cities.isEmpty()) {
					// An empty city marks a place chosen at province level.
					returnPlace("");
				} else {
					cityList.setAdapter(new CityAdapter(mContext, cities));
					cityList.setVisibility(View.VISIBLE);
				}
			}
		});
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the cities list that the adapter was built from, which the
				// last province tap set.
				returnPlace(cities.get(position));
			}
		});
	}

	/**
	 * The result goes to AdrTabActivity, the host, which hands it to its caller as it finishes.
	 */
	private void returnPlace(String city) {
		Intent intent = new Intent();
		intent.putExtra("intent_country", getString(R.string.china));
		intent.putExtra("intent_province", province);
		intent.putExtra("intent_city", city);
		getParent().setResult(RESULT_OK, intent);
		finish();
	}
}
