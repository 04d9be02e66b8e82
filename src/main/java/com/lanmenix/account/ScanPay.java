/*
 * Payment screen opened by the scanner, which passes the decrypted QR fields as the "Msg" extra.
 * It shows the dealer name, wallet and balance from the GetDealerInfo.aspx response fetched before
 * it opened. For type 3 codes, the amount comes from the QR and is locked. Pressing pay checks the
 * amount and asks for an auth code. onAuthCode then starts the request whose code is the QR type,
 * which performRequest maps to ScanPay.aspx or ScanPayMon.aspx.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmenix.listener.AuthCodeListener;
import com.lanmenix.callback.RequestCallback;
import com.lanmenix.success.PaySuccess;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.util.FinishNotifier;
import com.lanmenix.widget.MoneyEditText;
import com.lanmenix.zytk35.common.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

// 扫一扫消费界面
public class ScanPay extends Activity implements View.OnClickListener,
		RequestCallback, AuthCodeListener, Observer {
	private AppUtil requester;
	private TextView walletView;
	private TextView balanceView;
	private TextView accNameView;
	private MoneyEditText amountInput;
	// 二维码数据
	private String[] payInfo;
	// 交易认证码
	private String authCode;
	/**
	 * Amount as text: typed at click time, or set from the QR for type 3. Both payment requests
	 * send it unchanged.
	 */
	private String amount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_pay);

		requester = new AppUtil(this);
		requester.setTitle("付款");
		TextView businessView = (TextView) findViewById(R.id.scan_pay_business);
		amountInput = (MoneyEditText) findViewById(R.id.wallet_opt_money);
		Button payButton = (Button) findViewById(R.id.scan_pay_next);
		TextView changeView = (TextView) findViewById(R.id.wallet_opt_change);
		TextView promptText = (TextView) findViewById(R.id.wallet_opt_prompt);
		promptText.setText("消费金额");
		changeView.setVisibility(View.GONE);
		accNameView = (TextView) findViewById(R.id.wallet_opt_acc);
		walletView = (TextView) findViewById(R.id.wallet_opt_wallet);
		balanceView = (TextView) findViewById(R.id.wallet_opt_balance);
		// 更新商户名称
		businessView.setText(requester.getField("GetDealerInfo.aspx",
				"DealerName"));
		payButton.setOnClickListener(this);

		// 读取二维码传递过来的数据
		ArrayList<HashMap<String, String>> walletData = new ArrayList<HashMap<String, String>>();
		// Index 1 is the type (2 or 3) and is used later as the request code.
		payInfo = getIntent().getStringArrayExtra("Msg");

		requester.parseWalletList("QueryOutWallet.aspx", walletData);

		// 类型为3时金额由二维码给出（单位为分），不可修改
		if (Integer.parseInt(payInfo[1]) == 3) {
			// The QR amount is in cents; for example, field 6 "1250" becomes "12.5", is shown in
			// the input and is locked.
			amount = "" + (Float.parseFloat(payInfo[6]) / 100);
			amountInput.setText(amount);
			amountInput.setEnabled(false);
		}

		refreshInfo();
	}

	/**
	 * Wallet name and balance come from the dealer-info response fetched by the scanner.
	 */
	private void refreshInfo() {
		// 更新账户名称
		accNameView.setText(requester.getField("LogIn.aspx", "AccName"));
		// 读取钱包列表
		ArrayList<HashMap<String, String>> walletList = new ArrayList<HashMap<String, String>>();
		requester.parseWalletList("QueryAccWallet.aspx", walletList);
		walletView.setText(requester.getField("GetDealerInfo.aspx", "WalletName"));
		balanceView.setText(requester.getField("GetDealerInfo.aspx", "MonDBCur"));
	}

	@Override
	public void onClick(View view) {
		// Read again on every click, so for type 3 the locked QR amount is read back from the
		// input.
		amount = amountInput.getText().toString();
		// Only an empty amount is rejected here.
		if (amount.equals("")) {
			requester.showToast("请输入付款金额");
			return;
		}
		requester.hideKeyboard();

		// The flow continues in onAuthCode once the code is entered.
		requester.requestAuthCode(this);
	}

	// 发送付款请求
	@Override
	public boolean performRequest(int requestCode) {
		String request = "";
		String url = "";
		switch (requestCode) {
		// Type 2 uses the random number fetched by the scanner before this screen opened, plus
		// receiver field 4.
		case 2:
			String randomNum = requester.getField("GetRandomNum.aspx",
					"RandomNum");
			request = ApiRequests.scanPay(requester.getUserId(),
					randomNum, payInfo[4], authCode, amount);

			url = "ScanPay.aspx";
			break;
		case 3:
			// Type 3 sends QR fields 5, 4, 7 and 8 along with the code and amount.
			request = ApiRequests.scanPayMon(requester.getUserId(),
					payInfo[5], payInfo[4], payInfo[7], payInfo[8], authCode,
					amount);
			url = "ScanPayMon.aspx";
			break;
		default:
			return false;
		}
		return requester.sendRequest(url, request);
	}

	@Override
	public void onRequestSuccess(int requestCode) {
		// Registering here lets a later FinishNotifier notification close this screen after either
		// result.
		FinishNotifier.getInstance().addObserver(this);
		requester.dismissAuthDialog();
		switch (requestCode) {
		case 2:
			requester.showSuccess("交易");
			break;
		case 3:
			Intent intent = new Intent(this, PaySuccess.class);
			// PaySuccess gets the amount text and a Flag of 2.
			intent.putExtra("MonDealCur", amount);
			intent.putExtra("Flag", 2);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onRequestFailure(int requestCode) {
		requester.dismissAuthDialog();
		requester.showError();
	}

	@Override
	public void update(Observable observable, Object data) {
		this.finish();
	}

	/**
	 * 交易认证码获取返回后请求交易
	 */
	@Override
	public void onAuthCode(String authCode) {
		this.authCode = authCode;
		// The QR type (2 or 3) is used as the request code and picks the branch in performRequest.
		requester.startRequest(this, Integer.parseInt(payInfo[1]));
	}
}
