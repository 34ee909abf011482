/*
 * Shows four tabbed "nearby" lists: a horizontally scrolling row of tab views sits above a
 * ViewPager that holds one NearbyFragment per tab. onCreate measures the screen and restores the
 * selected index, then builds the views, tabs, fragments and page listener in that order.
 * currentPosition is the state they share. Tapping a tab moves the pager, and the pager's
 * onPageSelected records the new index, restyles every tab and scrolls the row so the chosen tab
 * is centred. Activity results are passed on to whatever NearbyFragment.getInstance() returns.
 */
package com.tortelix.douyue.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.nearby.NearbyFragment;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.view.ColumnHorizontalScrollView;

import java.util.ArrayList;

public class ShowNearbyFragmentActivity extends BaseActivity {

    private ColumnHorizontalScrollView columnScrollView;
    private LinearLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Each row holds a tab label and that tab's tag id as a string. The row index is both the tab
     * index and the page index.
     */
    private String tabData[][];
    /**
     * This same list object is handed to the pager adapter, so the activity and the adapter see
     * the same fragments.
     */
    public ArrayList<Fragment> fragments = new ArrayList<>();
    private NearbyFragmentAdapter pagerAdapter;
    public ImageView leftShade;
    public ImageView rightShade;

    private int screenWidth = 0;
    /**
     * Each tab is a quarter of the screen wide, so the four tabs fill exactly one screen width.
     * For example, a 1080 px screen gives 270 px tabs.
     */
    private int tabWidth = 0;
    /**
     * Index of the selected tab and page. It is saved across recreation under "intent_position"
     * and defaults to 0.
     */
    private int currentPosition = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmentactivity_nearby);
        // On Lollipop and later, the toolbar panel's top margin is set to the status bar height.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)rl_toolbar_panel.getLayoutParams();
            layoutParams.topMargin = AppUtils.getStatusBarHeight(this);
        }

        screenWidth = AppUtils.getScreenWidth(this);
        tabWidth = screenWidth / 4;

        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("intent_position", 0);
        }

        // The order matters: initTabs and initFragments both iterate tabData, which initViews
        // fills. initTabs also reads currentPosition to mark the starting tab.
        initViews();
        initTabs();
        initFragments();
        initPageListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("intent_position", currentPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 初始化或设置标签数据
     */
    private void initViews() {
        toolbar_title.setText(R.string.str_nearby);

        columnScrollView = (ColumnHorizontalScrollView) findViewById(R.id.mColumnHorizontalScrollView);
        tabLayout = (LinearLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.vp_dynamic);

        leftShade = (ImageView)findViewById(R.id.shade_left);
        rightShade = (ImageView)findViewById(R.id.shade_right);

        tabData = new String[][]{
                {getResources().getString(R.string.str_nearby), "0"},
                {getResources().getString(R.string.str_online), "1"},
                {getResources().getString(R.string.str_new_user), "2"},
                {getResources().getString(R.string.str_certification), "3"}
        };
    }

    /**
     * 初始化标签数据
     */
    private void initTabs() {
        // Removing old children first keeps a repeated call from adding a second set of tabs.
        tabLayout.removeAllViews();
        columnScrollView.setParam(this, screenWidth, tabLayout, leftShade, rightShade, findViewById(R.id.rl_column));
        // One params object is shared by all tabs: tabWidth wide and full height.
        LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < tabData.length; i++) {
            RelativeLayout tab = new RelativeLayout(this);
            tab.setLayoutParams(tabLayoutParams);

            RelativeLayout.LayoutParams  tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            final TextView tabTitle = new TextView(this);
            tabTitle.setText(tabData[i][0]);
            tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tabTitle.setTextColor(getResources().getColorStateList(R.color.fragment_nearby_text_selector));
            // Every title gets the same id. Lookups are made with findViewById on a single tab, so
            // each one finds only its own title.
            tabTitle.setId(R.id.tv_dynamic_tab_title);
            tabTitle.setLayoutParams(tvParams);

            // A 5 px underline pinned to the bottom of the tab. Its drawable is a selector, so it
            // follows the selected state.
            RelativeLayout.LayoutParams  lineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  5);
            lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            TextView line = new TextView(mContext);
            line.setBackgroundResource(R.drawable.fragment_nearby_underline_selector);
            line.setLayoutParams(lineParams);

            // Only the starting tab is selected, with a 20 dip title; the rest stay at 16 dip.
            if (currentPosition == i) {
                tab.setSelected(true);
                tabTitle.setSelected(true);
                line.setSelected(true);
                tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting the tab's RelativeLayout also marks its title and underline,
                    // because a ViewGroup passes its selected state to its children.
                    for (int j = 0; j < tabLayout.getChildCount(); j++) {
                        View childView = tabLayout.getChildAt(j);
                        TextView textView = (TextView) childView.findViewById(R.id.tv_dynamic_tab_title);
                        if (childView != v) {
                            childView.setSelected(false);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        } else {
                            childView.setSelected(true);
                            // This switches pages without animation. When the page actually
                            // changes, onPageSelected also runs, updating currentPosition and
                            // scrolling the row.
                            viewPager.setCurrentItem(j, false);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        }
                    }
                }
            });

            tab.addView(tabTitle);
            tab.addView(line);

            tabLayout.addView(tab);
        }
    }

    /**
     * 初始化Fragment数据
     */
    private void initFragments() {
        // City saved in the location preferences, or an empty string when none is stored.
        String cityName = mPreferences_location.getString("key_city", "");
        for (int i = 0; i < tabData.length; i++) {
            NearbyFragment fragment = new NearbyFragment();
            Bundle bundle = new Bundle();
            // The tag id is parsed from the second column; for example, "2" gives the third tab
            // tag id 2.
            bundle.putInt("intent_tagid", Integer.parseInt(tabData[i][1]));
            bundle.putString("intent_city", cityName);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }

        pagerAdapter = new NearbyFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // A limit equal to the tab count keeps every page alive instead of recreating pages on
        // swipes.
        viewPager.setOffscreenPageLimit(tabData.length);
        // Opens on the restored page without animation.
        viewPager.setCurrentItem(currentPosition, false);
    }

    private void initPageListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                currentPosition = position;
                // Posting defers the scroll until the row's queued work has run. The value is a
                // scroll that centres the tab: with left 540, width 270 and a row 1080 wide, 540 +
                // 135 − 540 = 135. Negative results for the first tabs are clamped by the scroll
                // view.
                columnScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        View titleView = tabLayout.getChildAt(position);
                        int itemWidth = titleView.getMeasuredWidth();
                        int scrollPos = titleView.getLeft()
                                + itemWidth / 2
                                - columnScrollView.getMeasuredWidth()/2;
                        //滚动到指定位置
                        columnScrollView.smoothScrollTo(scrollPos, 0);
                    }
                });
                //改变menu的状态
                for (int i = 0; i < tabLayout.getChildCount(); i++) {
                    View childView = tabLayout.getChildAt(i);
                    TextView textView = (TextView) childView.findViewById(R.id.tv_dynamic_tab_title);
                    // Every tab is visited, so exactly one ends up selected at 20 dip and the
                    // others at 16 dip.
                    boolean isSelected;
                    if (i == position) {
                        isSelected = true;
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    } else {
                        isSelected = false;
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    }
                    childView.setSelected(isSelected);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            });
    }

    /**
     * Serves the prebuilt fragment list by index, and its count is that list's size.
     */
    public class NearbyFragmentAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments = new ArrayList<>();

        public NearbyFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the fragment returned by NearbyFragment.getInstance() receives the result; nothing
        // is forwarded when that returns null.
        if (NearbyFragment.getInstance() != null)
            NearbyFragment.getInstance().onActivityResult(requestCode, resultCode, data);
    }

}
