/*
 * Shows the app name and a version label filled from the installed package's versionName, which is
 * looked up through the PackageManager when the screen is created.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lanmenix.util.AppUtil;
import com.lanmenix.zytk35.common.R;

/**
 * The app's name and version.
 */
public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        new AppUtil(this).setTitle("关于");

        // If the lookup throws, the label keeps this empty fallback and shows no version number.
        String version = "";
        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.about_version)).setText("版本 " + version);
    }
}
