/*
 * Cycles row backgrounds through three drawables by position modulo 3. Example: position 4 gives
 * 1, so it uses ble_door_blue_bg. Every case sets a background, so recycled rows never keep an
 * earlier one.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.lanmenix.zytk35.common.R;

import java.util.List;
import java.util.Map;

public class DoorColorAdapter extends SimpleAdapter {

    public DoorColorAdapter(Context context, List<? extends Map<String, ?>> list, int resource,
                            String[] from, int[] to){
        super(context,list,resource,from,to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position,convertView,parent);
        switch (position % 3) {
            case 0:
                view.setBackgroundResource(R.drawable.ble_door_green_bg);
                break;
            case 1:
                view.setBackgroundResource(R.drawable.ble_door_blue_bg);
                break;
            default:
                view.setBackgroundResource(R.drawable.ble_door_red_bg);
                break;
        }
        return view;
    }
}
