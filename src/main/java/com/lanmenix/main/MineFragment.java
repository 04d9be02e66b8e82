/*
 * Profile screen fragment that shows the account name and PerCode from the stored LogIn.aspx reply
 * along with the user photo, and turns taps on its rows into screen launches. Signing out stores a
 * logged-out status, opens the login screen and finishes the host activity. The view is inflated
 * anew on each onCreateView and no requests are sent.
 */
package com.lanmenix.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.account.About;
import com.lanmenix.account.AccountLogin;
import com.lanmenix.account.DoorAuthority;
import com.lanmenix.account.Event;
import com.lanmenix.account.ModifyPwdSelect;
import com.lanmenix.account.OptRecord;
import com.lanmenix.account.PersonalInfo;
import com.lanmenix.util.AppUtil;
import com.lanmenix.widget.CircleImage;
import com.lanmenix.zytk35.common.R;

public class MineFragment extends Fragment implements View.OnClickListener {

    private AppUtil util;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate because onCreateView reads the login fields through it.
        util = new AppUtil(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mine, container, false);

        TextView mineEvent = (TextView) v.findViewById(R.id.mine_event);
        TextView mineDoor = (TextView) v.findViewById(R.id.mine_door);
        TextView mineOptRecord = (TextView) v.findViewById(R.id.mine_opt);
        TextView minePwd = (TextView) v.findViewById(R.id.mine_pwd);
        TextView mineAbout = (TextView) v.findViewById(R.id.mine_about);
        TextView minePerCode = (TextView) v.findViewById(R.id.mine_per_code);
        TextView mineQuit = (TextView) v.findViewById(R.id.mine_quit);
        CircleImage minePic = (CircleImage) v.findViewById(R.id.mine_pic);
        TextView mineName = (TextView) v.findViewById(R.id.mine_name);
        LinearLayout mineInfo = (LinearLayout) v.findViewById(R.id.mine_per_info);

        // Read from the stored login reply on every view creation, so the labels reflect the last
        // LogIn.aspx response.
        String accName = util.getField("LogIn.aspx", "AccName");
        String perCode = util.getField("LogIn.aspx", "PerCode");

        minePerCode.setText(perCode);
        mineName.setText(accName);

        util.loadPhoto(minePic);

        mineEvent.setOnClickListener(this);
        mineDoor.setOnClickListener(this);
        mineOptRecord.setOnClickListener(this);
        mineAbout.setOnClickListener(this);
        minePwd.setOnClickListener(this);
        mineQuit.setOnClickListener(this);
        // The whole personal-info row is clickable, not just the name.
        mineInfo.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Every row except quit only opens its screen; nothing comes back to this fragment.
        Intent i;

        switch (v.getId()) {
            case R.id.mine_event:
                i = new Intent(getContext(), Event.class);
                startActivity(i);
                break;

            case R.id.mine_door:
                i = new Intent(getContext(), DoorAuthority.class);
                startActivity(i);
                break;

            case R.id.mine_opt:
                i = new Intent(getContext(), OptRecord.class);
                startActivity(i);
                break;

            case R.id.mine_about:
                i = new Intent(getContext(), About.class);
                startActivity(i);
                break;

            case R.id.mine_pwd:
                i = new Intent(getContext(), ModifyPwdSelect.class);
                startActivity(i);
                break;

            case R.id.mine_per_info:
                i = new Intent(getContext(), PersonalInfo.class);
                startActivity(i);
                break;

            case R.id.mine_quit:
                // Stored before leaving so the signed-out state persists in preferences.
                util.putPreference("loginStatus", "0");
                //退出登录则需要到登录页面
                i = new Intent(getContext(), AccountLogin.class);
                startActivity(i);
                // Finishing the host keeps Back on the login screen from returning here; skipped
                // if the fragment is already detached.
                Activity activity = getActivity();

                if (activity != null) {
                    activity.finish();
                }
        }
    }

}
