package com.lanmenix.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The home tab's pager of wallet pages (one WalletFragment per wallet).
 */
public class WalletViewPager extends ViewPager {

    public WalletViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
