/*
 * A SimpleAdapter that also sets each row's income_sum_item_color swatch to the chart_colors entry
 * at its position. The row count must not exceed the array length, since position indexes the
 * array directly.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmenix.zytk35.common.R;

import java.util.List;
import java.util.Map;

public class IncomeColorAdapter extends SimpleAdapter {
    private Context context;

    public IncomeColorAdapter(Context context, List<? extends Map<String, ?>> list, int resource, String[] from, int[] to){
        super(context,list,resource,from,to);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position,convertView,parent);
        TextView color = (TextView)view.findViewById(R.id.income_sum_item_color);
        int[] colors = context.getResources().getIntArray(R.array.chart_colors);
        color.setBackgroundColor(colors[position]);
        return view;
    }
}
