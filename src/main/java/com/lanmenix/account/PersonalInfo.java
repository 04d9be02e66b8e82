/*
 * Fills the personal info screen with fields that helper.getField reads from the QueryAccInfo.aspx
 * reply, then hands the photo view to helper.loadPhoto.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenix.util.AppUtil;
import com.lanmenix.zytk35.common.R;

/**
 * The account's name, personal code, department, bank card and photo from the QueryAccInfo.aspx
 * and QueryAccPhoto.aspx replies stored at login.
 */
public class PersonalInfo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_info);
        AppUtil helper = new AppUtil(this);
        helper.setTitle("个人信息");

        // The bank card is read once into a local so it can be both tested and shown; an empty
        // value displays 未绑定 instead of a blank field.
        String bankCard = helper.getField("QueryAccInfo.aspx", "BankCard");

        ((TextView) findViewById(R.id.personal_info_name)).setText(helper.getField("QueryAccInfo.aspx", "AccName"));
        ((TextView) findViewById(R.id.personal_info_code)).setText(helper.getField("QueryAccInfo.aspx", "PerCode"));
        ((TextView) findViewById(R.id.personal_info_dep)).setText(helper.getField("QueryAccInfo.aspx", "DepName"));
        ((TextView) findViewById(R.id.personal_info_card)).setText("".equals(bankCard) ? "未绑定" : bankCard);
        // Only the ImageView is passed here; how the photo is fetched is left to AppUtil.
        helper.loadPhoto((ImageView) findViewById(R.id.personal_info_photo));
    }
}
