package com.klcxkj.zqxy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the dormitory SDK's user screen, which no registry serves. It only shows the
 * extras that MainFragment hands it: tellPhone, PrjID, app_url and prijName.
 */
public class MainUserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("prijName"));
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("tellPhone") + "\n" + getIntent().getStringExtra("PrjID")
                + "\n" + getIntent().getStringExtra("app_url"));
        setContentView(text);
    }
}
