/*
 * Lets the user set the server address. onCreate fills the input with the address saved under
 * "Flag" in SettingStore. A tap on the confirm button normalizes the typed text, saves it under
 * the same key and closes the screen.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanmenix.storage.SettingStore;
import com.lanmenix.util.AppUtil;
import com.lanmenix.zytk35.common.R;

public class ServerSetting extends Activity implements View.OnClickListener {
    private EditText addressInput;
    private AppUtil helper;
    private SettingStore settings;

    @Override
    public void onClick(View v) {
        StringBuilder url = new StringBuilder();
        // A StringBuilder lets the scheme be inserted and a trailing slash be removed in place
        // before the text is saved.
        url.append(addressInput.getText().toString());

        if (url.toString().equals("")) {
            helper.showToast("请输入服务地址");
        } else {
            String prefixString = "http://";

            if (!url.toString().startsWith(prefixString) &&
                    !url.toString().startsWith("https://")) {
                url.insert(0, prefixString);
            }

            if (url.charAt(url.length() - 1) == '/') {
                url.deleteCharAt(url.length() - 1);
            }

            settings.putString("Flag", url.toString());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_setting);
        helper = new AppUtil(this);
        helper.setTitle("设置");
        settings = new SettingStore(this);
        addressInput =
                (EditText) findViewById(R.id.server_setting_address);
        Button confirmButton =
                (Button) findViewById(R.id.server_setting_confirm);
        String serverUrl = settings.getString("Flag");

        // When nothing is saved yet, the input keeps its layout default.
        if (serverUrl != null && !serverUrl.equals("")) {
            addressInput.setText(serverUrl);
        }

        confirmButton.setOnClickListener(this);
    }

}
