/*
 * Transfer screen opened by the scanner for type 1 codes, with the decrypted QR fields in the
 * "Msg" extra. It shows the other party's name, department, code and photo from the responses the
 * scanner fetched, then writes those responses into UserPrefs. It also shows the user's own name
 * and first wallet from QueryAccWallet.aspx. Pressing transfer checks the amount and asks for an
 * auth code. onAuthCode starts the request, which always posts to AccTransfer.aspx.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmenix.listener.AuthCodeListener;
import com.lanmenix.callback.RequestCallback;
import com.lanmenix.storage.UserPrefs;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.util.FinishNotifier;
import com.lanmenix.widget.CircleImage;
import com.lanmenix.widget.MoneyEditText;
import com.lanmenix.zytk35.common.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

// 扫码转账界面
public class ScanTransfer extends Activity implements View.OnClickListener,
		RequestCallback, AuthCodeListener, Observer {
	private AppUtil requester;
	private TextView walletView;
	private TextView balanceView;
	private TextView accNameView;
	private MoneyEditText amountInput;
	// 二维码数据
	private String[] transferInfo;
	// 交易认证码
	private String authCode;
	/**
	 * Entered amount, read when the button is pressed and sent unchanged in the transfer request.
	 */
	private String amount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_transfer);

		requester = new AppUtil(this);
		requester.setTitle("转账");
		TextView transferAcc = (TextView) findViewById(R.id.scan_transfer_acc);
		CircleImage transferPic = (CircleImage) findViewById(R.id.scan_transfer_pic);
		TextView transferDep = (TextView) findViewById(R.id.scan_transfer_dep);
		TextView transferPer = (TextView) findViewById(R.id.scan_transfer_per);

		amountInput = (MoneyEditText) findViewById(R.id.wallet_opt_money);
		Button transferButton = (Button) findViewById(R.id.scan_transfer_next);
		TextView changeView = (TextView) findViewById(R.id.wallet_opt_change);
		changeView.setVisibility(View.GONE);
		accNameView = (TextView) findViewById(R.id.wallet_opt_acc);
		walletView = (TextView) findViewById(R.id.wallet_opt_wallet);
		balanceView = (TextView) findViewById(R.id.wallet_opt_balance);

		// These read the other party's account info that the scanner fetched with request 1.
		transferAcc.setText(requester.getField("QueryAccInfo.aspx", "AccName"));
		transferDep.setText(requester.getField("QueryAccInfo.aspx", "DepName"));
		transferPer.setText(requester.getField("QueryAccInfo.aspx", "PerCode"));
		transferButton.setOnClickListener(this);

		// 读取二维码传递过来的数据
		ArrayList<HashMap<String, String>> walletData = new ArrayList<HashMap<String, String>>();
		// Index 4 is the receiver's ID and index 9 is sent with it in the transfer.
		transferInfo = getIntent().getStringArrayExtra("Msg");

		requester.parseWalletList("QueryOutWallet.aspx", walletData);

		// 加载个人照片
		requester.loadPhoto(transferPic);
		// 保存获取的人员信息
		UserPrefs accountPreferences = new UserPrefs(this,
				"QueryAccInfo.aspx");
		// Writes the current responses for both URLs into UserPrefs, under the keys the scanner
		// reads back from before its next transfer lookup.
		accountPreferences.setValue(requester.getResponse("QueryAccInfo.aspx"));

		UserPrefs accountPhotoPreferences = new UserPrefs(this,
				"QueryAccPhoto.aspx");
		accountPhotoPreferences.setValue(requester.getResponse("QueryAccPhoto.aspx"));

		loadTransferInfo();
	}

	/**
	 * Uses only the first wallet of the first group and the first account record; an empty
	 * QueryAccWallet.aspx result makes get(0) throw.
	 */
	private void loadTransferInfo() {
		// 读取账户和钱包信息
		ArrayList<ArrayList<HashMap<String, String>>> walletData = new ArrayList<ArrayList<HashMap<String, String>>>();
		ArrayList<HashMap<String, String>> accountData = new ArrayList<HashMap<String, String>>();
		requester.parseGroupedList("QueryAccWallet.aspx",
				walletData);
		requester.parseList("QueryAccWallet.aspx",
				accountData);

		// 更新数据
		HashMap<String, String> wallet = walletData.get(0).get(0);
		HashMap<String, String> account = accountData.get(0);
		accNameView.setText(account.get("AccName"));
		walletView.setText(wallet.get("WalletName"));
		// The balance key here is MonDBCurr, unlike the MonDBCur key ScanPay reads from the dealer
		// response.
		balanceView.setText(wallet.get("MonDBCurr"));
	}

	@Override
	public void onClick(View view) {
		startTransfer();
	}

	// 发送转账请求
	@Override
	public boolean performRequest(int requestCode) {
		// The request code is not checked; every call sends the transfer using QR fields 4 and 9.
		String url = "AccTransfer.aspx";
		String request = ApiRequests.accTransfer(requester.getUserId(),
				transferInfo[4], transferInfo[9], authCode, amount);
		return requester.sendRequest(url, request);
	}

	@Override
	public void onRequestSuccess(int requestCode) {
		requester.dismissAuthDialog();
		// Registering lets a later FinishNotifier notification close this screen.
		FinishNotifier.getInstance().addObserver(this);
		requester.showSuccess("转账");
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
		// On this screen the QR type is 1, and performRequest does not branch on it.
		requester.startRequest(this, Integer.parseInt(transferInfo[1]));
	}

	private void startTransfer() {
		amount = amountInput.getText().toString();
		// Only an empty amount is rejected before the auth-code prompt.
		if (amount.equals("")) {
			requester.showToast("请输入付款金额");
			return;
		}
		requester.hideKeyboard();

		requester.requestAuthCode(this);
	}
}
