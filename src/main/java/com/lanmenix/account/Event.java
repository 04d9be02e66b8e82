/*
 * Shows the user's attendance and door events in an expandable list grouped by day. The
 * QueryEvent.aspx reply is parsed into plain rows, and each row gets an icon id and a type label
 * from its EventType. AppUtil.groupByDay then fills the groups and children lists that the
 * ChildDataAdapter was built on. Every day group is expanded after the adapter is notified.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.lanmenix.adapter.ChildDataAdapter;
import com.lanmenix.callback.RequestCallback;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.zytk35.common.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's attendance (EventType 4) and door (5) events from QueryEvent.aspx, grouped by day.
 */
public class Event extends Activity implements RequestCallback {

    private AppUtil helper;
    private ExpandableListView listView;
    private ArrayList<HashMap<String, String>> groups;
    private ArrayList<ArrayList<HashMap<String, String>>> children;
    private ChildDataAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event);
        helper = new AppUtil(this);
        helper.setTitle("我的考勤");

        groups = new ArrayList<HashMap<String, String>>();
        children = new ArrayList<ArrayList<HashMap<String, String>>>();
        // ChildDataAdapter binds the ImageView from the drawable id kept as text under "Icon".
        adapter = new ChildDataAdapter(this, groups, R.layout.event_group,
                new String[]{"Date"}, new int[]{R.id.event_group_date},
                children, R.layout.event_child,
                new String[]{"Icon", "TypeName", "EventObject", "Time"},
                new int[]{R.id.event_child_icon, R.id.event_child_type,
                        R.id.event_child_object, R.id.event_child_time});
        listView = (ExpandableListView) findViewById(R.id.event_list);
        listView.setAdapter(adapter);

        helper.showProgress();
        helper.startRequest(this, 1);
    }

    @Override
    public boolean performRequest(int requestCode) {
        return helper.sendRequest("QueryEvent.aspx", ApiRequests.queryEvent(helper.getUserId()));
    }

    @Override
    public void onRequestSuccess(int requestCode) {
        helper.dismissProgress();
        // The rows are parsed into a local list first, so that the Icon and TypeName keys can be
        // added before grouping.
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        helper.parseList("QueryEvent.aspx", rows);

        for (HashMap<String, String> row : rows) {
            // Only EventType "5" counts as a door event; any other value, including a missing one,
            // is shown as attendance.
            boolean door = "5".equals(row.get("EventType"));
            // The drawable id is stored as text because the row maps hold only strings.
            row.put("Icon", String.valueOf(door ? R.drawable.event_door : R.drawable.event_attendance));
            row.put("TypeName", door ? "门禁" : "考勤");
        }
        AppUtil.groupByDay(rows, "EventTime", groups, children);

        adapter.notifyDataSetChanged();
        // Expanding runs after notifyDataSetChanged, so the list already knows the new group
        // count, and every day opens without a tap.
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
