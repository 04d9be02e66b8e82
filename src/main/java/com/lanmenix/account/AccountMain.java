/*
 * A main screen with three bottom tabs hosting fragments, plus press-back-twice-to-exit. onCreate
 * sets up the FragmentTabHost and fills both icon arrays before initTabs, which reads them to
 * build each tab's indicator view. Tab tags are the index strings "0" to "2", so onTabChanged
 * parses them back into indexes. It highlights the new tab and uses currentTab to restore the
 * previous one to the normal look.
 */
package com.lanmenix.account;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanmenix.util.AppUtil;
import com.lanmenix.main.BillFragment;
import com.lanmenix.main.MainFragment;
import com.lanmenix.main.MineFragment;
import com.lanmenix.zytk35.common.R;

public class AccountMain extends FragmentActivity implements TabHost.OnTabChangeListener {
    private FragmentTabHost tabHost;
    private int[] selectedIcons;
    private int[] unselectedIcons;
    /**
     * Index of the highlighted tab. It starts at 0 to match initTabs, which highlights tab 0.
     */
    private int currentTab = 0;
    private String tabTitles[] = new String[]{"首页", "账单", "我的"};

    /**
     * Starts at 0, so the first back press always falls outside the window.
     */
    private long lastBackPressTime;

    /**
     * Returns true only if the last recorded press was within 2500 ms. Otherwise it records the
     * current time and returns false. Example: presses at t and t+1s give false, then true, and
     * the activity finishes.
     */
    private boolean isDoubleBackPress() {
        if (System.currentTimeMillis() - lastBackPressTime > 2500L) {
            lastBackPressTime = System.currentTimeMillis();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isDoubleBackPress()) {
                finish();
            } else {
                new AppUtil(this).showToast("再按一次返回键退出" +
                        getResources().getString(com.klcxkj.jxing.R.string.app_name));
            }
            // Returning true consumes the back key, so the default back handling never runs.
            return true;
        } else
            return super.onKeyUp(keyCode, event);
    }

    /**
     * Each indicator's width is a third of the screen width. Tab 0 gets the highlight colour and
     * selected icon, and the others get unselected icons with the layout's text colour. The tag
     * i+"" is the string onTabChanged parses.
     */
    private void initTabs() {
        Class[] fragmentArray = new Class[]{MainFragment.class, BillFragment.class, MineFragment.class};
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < fragmentArray.length; i++) {
            View view = inflater.inflate(R.layout.tab_item, tabHost, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            params.width = dm.widthPixels / tabTitles.length;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(params);

            TextView text = (TextView) view.findViewById(R.id.tab_item_text);
            ImageView image = (ImageView) view.findViewById(R.id.tab_item_image);
            text.setText(tabTitles[i]);
            int resId;
            if (i == 0) {
                text.setTextColor(Color.rgb(3, 169, 244));
                resId = selectedIcons[i];
            } else {
                resId = unselectedIcons[i];
            }
            image.setImageResource(resId);
            TabHost.TabSpec tabItem = tabHost.newTabSpec(i + "").setIndicator(view);
            tabHost.addTab(tabItem, fragmentArray[i], null);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_main);
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);

        tabHost.setup(this, getSupportFragmentManager(), R.id.main_tabcontent);

        selectedIcons = new int[]{R.drawable.tab_main_selected,R.drawable.tab_bill_selected,
                R.drawable.tab_mine_selected};
        unselectedIcons = new int[]{R.drawable.tab_main_normal,R.drawable.tab_bill_normal,
                R.drawable.tab_mine_normal};
        initTabs();
        tabHost.setOnTabChangedListener(this);
    }

    /**
     * Highlights the new tab first, then returns the previous one to grey text and its normal
     * icon. currentTab is updated last, so it still names the old tab during the reset.
     */
    @Override
    public void onTabChanged(String tabId) {
        int tabIndex = Integer.parseInt(tabId);
        LinearLayout layout = (LinearLayout) tabHost.getTabWidget().getChildAt(tabIndex);
        TextView text = (TextView) layout.findViewById(R.id.tab_item_text);
        ImageView image = (ImageView) layout.findViewById(R.id.tab_item_image);
        text.setTextColor(Color.rgb(3, 169, 244));
        image.setImageResource(selectedIcons[tabIndex]);

        layout = (LinearLayout) tabHost.getTabWidget().getChildAt(currentTab);
        text = (TextView) layout.findViewById(R.id.tab_item_text);
        image = (ImageView) layout.findViewById(R.id.tab_item_image);
        text.setTextColor(Color.rgb(51, 51, 51));
        image.setImageResource(unselectedIcons[currentTab]);

        currentTab = tabIndex;
    }
}
