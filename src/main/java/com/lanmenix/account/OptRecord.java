/*
 * Shows the user's operation records, each with OptName, Money and Time, in an expandable list
 * grouped by day. The QueryOptRecord.aspx reply is parsed into a local list. AppUtil.groupByDay
 * splits that list by OptTime into the groups and children the ChildSplitAdapter was built on, and
 * then every group is expanded.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.lanmenix.adapter.ChildSplitAdapter;
import com.lanmenix.callback.RequestCallback;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.zytk35.common.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's operations from QueryOptRecord.aspx, grouped by day.
 */
public class OptRecord extends Activity implements RequestCallback {

    private AppUtil helper;
    private ExpandableListView listView;
    private ArrayList<HashMap<String, String>> groups;
    private ArrayList<ArrayList<HashMap<String, String>>> children;
    private ChildSplitAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opt_record);
        helper = new AppUtil(this);
        helper.setTitle("操作记录");

        // The adapter keeps these two list objects, and groupByDay fills them as passed in, so the
        // fields are never reassigned.
        groups = new ArrayList<HashMap<String, String>>();
        children = new ArrayList<ArrayList<HashMap<String, String>>>();
        adapter = new ChildSplitAdapter(this, groups, R.layout.opt_group,
                new String[]{"Date"}, new int[]{R.id.opt_group_date},
                children, R.layout.opt_child,
                new String[]{"OptName", "Money", "Time"},
                new int[]{R.id.opt_child_name, R.id.opt_child_money, R.id.opt_child_time});
        listView = (ExpandableListView) findViewById(R.id.opt_record_list);
        listView.setAdapter(adapter);

        helper.showProgress();
        helper.startRequest(this, 1);
    }

    @Override
    public boolean performRequest(int requestCode) {
        return helper.sendRequest("QueryOptRecord.aspx", ApiRequests.queryOptRecord(helper.getUserId()));
    }

    @Override
    public void onRequestSuccess(int requestCode) {
        helper.dismissProgress();
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        helper.parseList("QueryOptRecord.aspx", rows);

        // The day part of each row's OptTime decides which group the row lands in.
        AppUtil.groupByDay(rows, "OptTime", groups, children);

        adapter.notifyDataSetChanged();
        // This runs after notifyDataSetChanged, so the list already holds the new groups; a failed
        // request leaves both lists as they were.
        for (int i = 0; i < groups.size(); i++) {
            listView.expandGroup(i);
        }
    }

    @Override
    public void onRequestFailure(int requestCode) {
        helper.dismissProgress();
        helper.showError();
    }
}
