/*
 * Lets the user change either the login password or the pay password. A tap on OK reads the radio
 * choice and the three inputs, and stops if the two new entries differ. Otherwise it starts
 * request 1, whose performRequest sends the stored values to ModifyPwd.aspx. On success the screen
 * registers with FinishNotifier and shows the success screen; update() then finishes this
 * activity.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lanmenix.callback.RequestCallback;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.util.FinishNotifier;
import com.lanmenix.zytk35.common.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Changes the login password (PwdType 0) or the pay password (1) through ModifyPwd.aspx; the new
 * password must be typed the same twice, and the server checks the old one.
 */
public class ModifyPwdSelect extends Activity implements View.OnClickListener, RequestCallback,
        Observer {

    private AppUtil helper;
    private RadioGroup typeGroup;
    private EditText oldInput, newInput, confirmInput;
    /**
     * These are set by onClick and read later by performRequest, which runs off the main thread
     * after startRequest.
     */
    private String pwdType, oldPwd, newPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_pwd);
        helper = new AppUtil(this);
        helper.setTitle("修改密码");

        typeGroup = (RadioGroup) findViewById(R.id.modify_pwd_type);
        oldInput = (EditText) findViewById(R.id.modify_pwd_old);
        newInput = (EditText) findViewById(R.id.modify_pwd_new);
        confirmInput = (EditText) findViewById(R.id.modify_pwd_confirm);
        Button ok = (Button) findViewById(R.id.modify_pwd_ok);
        ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any checked button other than modify_pwd_pay, or no checked button at all, gives type
        // "0".
        pwdType = typeGroup.getCheckedRadioButtonId() == R.id.modify_pwd_pay ? "1" : "0";
        oldPwd = oldInput.getText().toString();
        newPwd = newInput.getText().toString();

        // Only the match is checked, so an empty new password typed twice still goes on to the
        // request.
        if (!newPwd.equals(confirmInput.getText().toString())) {
            helper.showToast("两次输入的新密码不一致");
            return;
        }

        helper.hideKeyboard();
        helper.showProgress();
        helper.startRequest(this, 1);
    }

    @Override
    public boolean performRequest(int requestCode) {
        return helper.sendRequest("ModifyPwd.aspx",
                ApiRequests.modifyPwd(helper.getUserId(), pwdType, oldPwd, newPwd));
    }

    @Override
    public void onRequestSuccess(int requestCode) {
        helper.dismissProgress();
        // The screen registers only after success, so a notification can finish it only once the
        // change has gone through.
        FinishNotifier.getInstance().addObserver(this);
        helper.showSuccess("修改密码");
    }

    @Override
    public void onRequestFailure(int requestCode) {
        helper.dismissProgress();
        helper.showError();
    }

    @Override
    public void update(Observable observable, Object o) {
        finish();
    }
}
