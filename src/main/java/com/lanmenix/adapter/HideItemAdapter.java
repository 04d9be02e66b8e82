/*
 * A SimpleAdapter that reports hiddenCount fewer rows than its data and applies hiddenVisibility
 * to the row at hiddenPosition. At their initial zero values, the count matches the data and row 0
 * gets visibility 0, which is View.VISIBLE.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class HideItemAdapter extends SimpleAdapter {

    public HideItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }


    private int hiddenCount = 0;
    private int hiddenPosition;//需要隐藏的position
    private int hiddenVisibility;//需要隐藏的visibility

    @Override
    public int getCount() {
        // Subtracting from the count drops the last hiddenCount rows from the list.
        return super.getCount() - hiddenCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = super.getView(position, convertView, parent);

        if (hiddenPosition == position) {
            view.setVisibility(hiddenVisibility);
        }
        return view;
    }
}
