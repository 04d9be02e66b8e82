/*
 * A SimpleAdapter that colours the status text after the default binding has filled it in. Text
 * equal to "挂失" becomes #EB4F38, and any other text #333333. Both cases set a colour, so recycled
 * rows never keep an earlier one.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmenix.zytk35.common.R;

import java.util.List;
import java.util.Map;

public class ReportStatusAdapter extends SimpleAdapter {

    public ReportStatusAdapter(Context context, List<? extends Map<String, ?>> list, int resource, String[] from, int[] to){
        super(context,list,resource,from,to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position,convertView,parent);
        TextView status = (TextView)view.findViewById(R.id.report_lost_item_status);
        status.setTextColor(Color.parseColor(status.getText().toString().equals("挂失") ?
                "#EB4F38":"#333333"));
        return view;
    }
}
