/*
 * Fetches a door password for the current user and shows it with its end time. onCreate finds the
 * two text views and starts request 1. performRequest sends GetDoorPwd.aspx with the user id. On
 * success, helper.getField reads DoorPwd and EndTime back from that reply.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanmenix.callback.RequestCallback;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.zytk35.common.R;

/**
 * Asks the server for a door password (GetDoorPwd.aspx) and shows it with its end time.
 */
public class DoorPassword extends Activity implements RequestCallback {

    private AppUtil helper;
    private TextView pwdText, timeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.door_password);
        helper = new AppUtil(this);
        helper.setTitle("开门密码");

        pwdText = (TextView) findViewById(R.id.door_password_pwd);
        timeText = (TextView) findViewById(R.id.door_password_time);

        // The progress indicator stays up until the success or failure callback dismisses it.
        helper.showProgress();
        helper.startRequest(this, 1);
    }

    @Override
    public boolean performRequest(int requestCode) {
        return helper.sendRequest("GetDoorPwd.aspx", ApiRequests.getDoorPwd(helper.getUserId()));
    }

    @Override
    public void onRequestSuccess(int requestCode) {
        helper.dismissProgress();
        pwdText.setText(helper.getField("GetDoorPwd.aspx", "DoorPwd"));
        timeText.setText(helper.getField("GetDoorPwd.aspx", "EndTime"));
    }

    @Override
    public void onRequestFailure(int requestCode) {
        helper.dismissProgress();
        helper.showError();
    }
}
