/*
 * A view-pager adapter over a caller-supplied fragment list, held by reference, so later changes
 * to that list affect the adapter. getItemPosition returns POSITION_NONE, so after
 * notifyDataSetChanged every page counts as removed and is rebuilt. saveState returns null, so the
 * pager keeps no fragment state across restores.
 */
package com.lanmenix.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Fragment> fragments;

    public FragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Parcelable saveState() {
        return null;
    }


    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE on every call makes the pager drop and recreate all pages on each data
        // change.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }
}
