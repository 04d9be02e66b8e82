/*
 * Recharges the account by the amount typed into a MoneyEditText. The next button rejects an empty
 * amount, hides the keyboard and asks AppUtil for the pay password. onAuthCode stores the password
 * and starts request 1, whose performRequest sends the user id, amount and code to Recharge.aspx.
 * Both the success and the failure path close the password dialog.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanmenix.callback.RequestCallback;
import com.lanmenix.listener.AuthCodeListener;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.util.FinishNotifier;
import com.lanmenix.widget.MoneyEditText;
import com.lanmenix.zytk35.common.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Recharges the user's first wallet from the bound bank card (Recharge.aspx) after the pay
 * password. MainFragment has checked the card and the rights before opening this screen.
 */
public class Recharge extends Activity implements View.OnClickListener, RequestCallback,
        AuthCodeListener, Observer {

    private AppUtil helper;
    private MoneyEditText moneyInput;
    /**
     * Both values are set on the main thread before startRequest and read in performRequest off
     * it.
     */
    private String amount, authCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge);
        helper = new AppUtil(this);
        helper.setTitle("充值");

        moneyInput = (MoneyEditText) findViewById(R.id.recharge_money);
        Button next = (Button) findViewById(R.id.recharge_next);
        next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        amount = moneyInput.getText().toString();

        // Only an empty amount is stopped here; any other text is sent as typed.
        if (amount.equals("")) {
            helper.showToast("请输入充值金额");
        } else {
            helper.hideKeyboard();
            helper.requestAuthCode(this);
        }
    }

    @Override
    public void onAuthCode(String code) {
        // The request starts only here, because the password is known only once this callback
        // runs.
        authCode = code;
        helper.showProgress();
        helper.startRequest(this, 1);
    }

    @Override
    public boolean performRequest(int requestCode) {
        return helper.sendRequest("Recharge.aspx",
                ApiRequests.recharge(helper.getUserId(), amount, authCode));
    }

    @Override
    public void onRequestSuccess(int requestCode) {
        helper.dismissProgress();
        // The success screen closes this one through update().
        FinishNotifier.getInstance().addObserver(this);
        helper.dismissAuthDialog();
        helper.showSuccess("充值");
    }

    @Override
    public void onRequestFailure(int requestCode) {
        helper.dismissProgress();
        helper.dismissAuthDialog();
        helper.showError();
    }

    @Override
    public void update(Observable observable, Object o) {
        finish();
    }
}
