/*
 * Lists the doors the user's account may open, each row bound to its DoorName and EndTime.
 * onCreate binds an empty list to a DoorColorAdapter and starts request 1. performRequest sends
 * QueryDoorAuth.aspx with the user id. On success the reply is parsed into that same list and the
 * adapter is told to redraw. On failure the progress indicator is closed and the error is shown.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.lanmenix.adapter.DoorColorAdapter;
import com.lanmenix.callback.RequestCallback;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.zytk35.common.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The doors the user may open (QueryDoorAuth.aspx), each with the day its right ends.
 */
public class DoorAuthority extends Activity implements RequestCallback {

    private AppUtil helper;
    private ArrayList<HashMap<String, String>> doorList;
    private DoorColorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.door_authority);
        helper = new AppUtil(this);
        helper.setTitle("我的门禁");

        // The adapter keeps this list object, so each reply's rows are parsed into it rather than
        // into a new list.
        doorList = new ArrayList<HashMap<String, String>>();
        adapter = new DoorColorAdapter(this, doorList, R.layout.door_authority_item,
                new String[]{"DoorName", "EndTime"},
                new int[]{R.id.door_authority_item_name, R.id.door_authority_item_time});
        ((ListView) findViewById(R.id.door_authority_list)).setAdapter(adapter);

        helper.showProgress();
        helper.startRequest(this, 1);
    }

    @Override
    public boolean performRequest(int requestCode) {
        return helper.sendRequest("QueryDoorAuth.aspx", ApiRequests.queryDoorAuth(helper.getUserId()));
    }

    @Override
    public void onRequestSuccess(int requestCode) {
        helper.dismissProgress();
        helper.parseList("QueryDoorAuth.aspx", doorList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestFailure(int requestCode) {
        helper.dismissProgress();
        helper.showError();
    }
}
