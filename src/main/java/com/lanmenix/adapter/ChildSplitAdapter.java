/*
 * Shows the opt_child_split divider under every child row except the last child of each group. The
 * last child of the final group keeps its divider. Every branch sets visibility because rows are
 * recycled and could keep an earlier state.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;

import com.lanmenix.zytk35.common.R;

import java.util.List;
import java.util.Map;

public class ChildSplitAdapter extends SimpleExpandableListAdapter {

    public ChildSplitAdapter(Context context, List<? extends Map<String, ?>> groupData, int groupLayout, String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData, int childLayout, String[] childFrom, int[] childTo) {
        super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        ImageView split = (ImageView) v.findViewById(R.id.opt_child_split);

        if(isLastChild){
            // Example with two groups of three children: group 0, child 2 is hidden; group 1,
            // child 2 stays visible.
            if(groupPosition == getGroupCount() -1 && childPosition == getChildrenCount(groupPosition) - 1){
                split.setVisibility(View.VISIBLE);
                return v;
            }
            split.setVisibility(View.GONE);
        }else{
            split.setVisibility(View.VISIBLE);
        }
        return v;
    }
}
