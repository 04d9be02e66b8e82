package com.lanmenix.success;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmenix.util.AppUtil;
import com.lanmenix.util.FinishNotifier;
import com.lanmenix.zytk35.common.R;

/**
 * Result screen. Extras: "Title" and "Text" (AppUtil.showSuccess/showResult); or "Flag" 1 for a
 * paid QR order (amount from the stored GetOrderInfo.aspx reply) and "Flag" 2 with the amount in
 * "MonDealCur". 完成 and Back notify FinishNotifier, so the screens of the operation close too.
 */
public class PaySuccess extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_success);
        AppUtil helper = new AppUtil(this);
        String title = getIntent().getStringExtra("Title");
        String text = getIntent().getStringExtra("Text");
        int flag = getIntent().getIntExtra("Flag", 0);
        TextView textView = (TextView) findViewById(R.id.pay_success_text);
        TextView moneyView = (TextView) findViewById(R.id.pay_success_money);
        Button finishButton = (Button) findViewById(R.id.pay_success_finish);

        helper.setTitle(title != null ? title : "付款");
        textView.setText(text != null ? text : "付款成功");

        if (flag == 1) {
            moneyView.setText("金额：" + helper.getField("GetOrderInfo.aspx", "MonDealCur") + " 元");
        } else if (flag == 2) {
            moneyView.setText("金额：" + getIntent().getStringExtra("MonDealCur") + " 元");
        } else {
            moneyView.setVisibility(View.GONE);
        }

        finishButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        FinishNotifier.getInstance().notifyFinish();
        finish();
    }

    @Override
    public void onBackPressed() {
        onClick(null);
    }
}
