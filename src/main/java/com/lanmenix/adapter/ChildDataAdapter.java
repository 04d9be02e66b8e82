/*
 * An expandable-list adapter that binds child rows itself and leaves group rows to the default
 * binding. Child map values must be Strings. A TextView gets the string under its matching key,
 * and an ImageView gets a drawable id parsed from a decimal string. Views of other types are
 * skipped.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ChildDataAdapter extends SimpleExpandableListAdapter {
    private List<? extends List<? extends Map<String, ?>>> mChildData;

    private String[] childFrom;

    private int[] childTo;

    public ChildDataAdapter(Context context, List<? extends Map<String, ?>> groupData, int groupLayout, String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData, int childLayout, String[] childFrom, int[] childTo) {
        super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
        mChildData = childData;
        this.childFrom = childFrom;
        this.childTo = childTo;
    }

    /**
     * Walks to[] by index and pairs each view id with from[i], so from needs at least as many
     * entries as to. Ids missing from the view are skipped. A non-numeric image value makes
     * Integer.parseInt throw NumberFormatException.
     */
    private void bindChildData(View view, Map<String, ?> childData,String[] from, int[] to) {
        final int childViewCount = to.length;
        for (int i = 0; i < childViewCount; i++) {
            final int id = to[i];
            View target = view.findViewById(id);
            if (target != null) {
                if (target instanceof TextView) {
                    ((TextView) target).setText((String) childData.get(from[i]));
                }else if(target instanceof ImageView){
                    ((ImageView)target).setImageResource(Integer.parseInt((String)childData.get(from[i])));
                }
            }
        }
    }
    @Override
    public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
        View v;
        // A recycled view is reused as is. Only new views are built through newChildView with the
        // isLastChild flag.
        if (convertView == null) {
            v = newChildView(isLastChild, parent);
        } else {
            v = convertView;
        }
        bindChildData(v, mChildData.get(groupPos).get(childPos), childFrom, childTo);
        return v;
    }
}
