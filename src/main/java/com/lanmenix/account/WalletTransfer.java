/*
 * Moves money from one wallet (the out wallet) to another (the in wallet) after an auth code is
 * entered. onCreate shows both wallets from bundles in the launching intent. The change link
 * reloads the out-wallet list and opens WalletList to pick one; the in wallets for that choice are
 * then queried, and the first one is shown. Each server call goes through helper.startRequest,
 * which calls back performRequest and then onRequestSuccess or onRequestFailure with the same
 * code: 1 queries in wallets, 2 queries out wallets and 3 transfers. A successful transfer
 * registers with FinishNotifier, whose notification closes the screen.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmenix.listener.AuthCodeListener;
import com.lanmenix.callback.RequestCallback;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.util.FinishNotifier;
import com.lanmenix.widget.MoneyEditText;
import com.lanmenix.zytk35.common.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class WalletTransfer extends Activity implements
        View.OnClickListener, RequestCallback, AuthCodeListener, Observer {

    private TextView inAccText, inWalletText, inMoneyText,
            outAccText, outWalletText, outBalanceText;
    private MoneyEditText moneyInput;
    /**
     * An inWalletNum of "" marks that there is no in wallet; the in-area tap and the next button
     * both test for it.
     */
    private String inAccNum, inWalletNum, outAccNum, outWalletNum;
    private String amount, verifyCode;
    private AppUtil helper;

    private void loadInWallet() {
        ArrayList<HashMap<String, String>> inWallets =
                new ArrayList<HashMap<String, String>>();
        helper.parseWalletList("QueryInWallet.aspx", inWallets);
        // Takes the first in wallet of the reply; an empty list makes get(0) throw.
        HashMap<String, String> wallet = inWallets.get(0);
        inAccNum = wallet.get("AccNum");
        inWalletNum = wallet.get("WalletNum");
        showWalletFromMap(inAccText, inWalletText, inMoneyText, wallet);
    }

    private void loadWalletsFromIntent(Intent data) {
        // getBundleExtra returns null when a bundle is absent, and copyBundleToMap would then
        // throw. The launching intent must therefore carry both OutWallet and InWallet.
        Bundle outData = data.getBundleExtra("OutWallet");
        Bundle inData = data.getBundleExtra("InWallet");
        HashMap<String, String> outWallet = new HashMap<String, String>();
        HashMap<String, String> inWallet = new HashMap<String, String>();

        copyBundleToMap(outData, outWallet);
        copyBundleToMap(inData, inWallet);

        inAccNum = inData.getString("AccNum");
        inWalletNum = inData.getString("WalletNum");
        outAccNum = outData.getString("AccNum");
        outWalletNum = outData.getString("WalletNum");
        showWalletFromMap(inAccText, inWalletText, inMoneyText, inWallet);
        showWalletFromMap(outAccText, outWalletText, outBalanceText, outWallet);
    }

    private void copyBundleToMap(Bundle source, HashMap<String, String> target) {
        for(String key : source.keySet()) {
            target.put(key, source.getString(key));
        }
    }

    private void showWalletFromIntent(TextView acc, TextView wallet, TextView money, Intent data) {
        if(data != null) {
            acc.setText(data.getStringExtra("AccName"));
            wallet.setText(data.getStringExtra("WalletName"));
            money.setText(data.getStringExtra("MonDBCurr"));
        }
    }

    private void showWalletFromMap(TextView acc, TextView wallet, TextView money,
                                       HashMap<String, String> data) {
        if(data != null) {
            acc.setText(data.get("AccName"));
            wallet.setText(data.get("WalletName"));
            money.setText(data.get("MonDBCurr"));
        }
    }

    /**
     * Only the in side is cleared; the empty numbers then block the in-wallet picker and the
     * transfer.
     */
    private void clearWallets() {
        inAccNum = inWalletNum = "";
        inAccText.setText("");
        inWalletText.setText("");
        inMoneyText.setText("");
    }

    /**
     * The progress shown here is dismissed in both request callbacks.
     */
    private void refreshBalances() {
        helper.showProgress();
        helper.startRequest(this, 1);
    }

    @Override
    public void onAuthCode(String code) {
        // Stores the code for performRequest case 3 before starting the transfer request.
        verifyCode = code;
        helper.startRequest(this, 3);
    }

    @Override
    public boolean performRequest(int requestCode) {
        String requestData, url;

        switch (requestCode) {
            case 3:
                requestData = ApiRequests.walletTransfer
                        (outAccNum, outWalletNum, inAccNum, inWalletNum, amount, verifyCode);
                url = "WalletTransfer.aspx";
                break;
            case 2:
                requestData = ApiRequests.queryOutWallet(helper.getUserId());
                url = "QueryOutWallet.aspx";
                break;
            case 1:
                // Queries the in wallets for the currently chosen out wallet, so outAccNum and
                // outWalletNum must already hold that choice.
                requestData = ApiRequests.queryInWallet(helper.getUserId(), outAccNum, outWalletNum);
                url = "QueryInWallet.aspx";
                break;
            default:
                return false;
        }

        return helper.sendRequest(url, requestData);
    }

    @Override
    public void onRequestSuccess(int requestCode) {
        helper.dismissProgress();

        switch (requestCode) {
            case 3:
                // Registering before the success message lets FinishNotifier close this screen
                // later through update().
                FinishNotifier.getInstance().addObserver(this);
                helper.dismissAuthDialog();
                helper.showSuccess("转账");
                break;
            case 2:
                Intent intent = new Intent(this, WalletList.class);
                intent.putExtra("Flag", R.integer.wallet_transfer_out);
                startActivityForResult(intent, R.integer.wallet_transfer_out);
                break;
            case 1:
                loadInWallet();
                break;
        }
    }

    @Override
    public void onRequestFailure(int requestCode) {
        helper.dismissProgress();
        helper.dismissAuthDialog();

        // A failed in-wallet query clears the in wallet shown, so the checks on inWalletNum block
        // picking and transferring until a query succeeds.
        if(requestCode == 1) {
            clearWallets();
        }

        helper.showError();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the result code, which WalletList sets to its mode. A cancelled pick
        // returns RESULT_CANCELED, which matches neither branch, so a null data is never read.
        if(resultCode == R.integer.wallet_transfer_in) {
            inAccNum = data.getStringExtra("AccNum");
            inWalletNum = data.getStringExtra("WalletNum");
            showWalletFromIntent(inAccText, inWalletText, inMoneyText, data);
        } else if(resultCode == R.integer.wallet_transfer_out) {
            outAccNum = data.getStringExtra("AccNum");
            outWalletNum = data.getStringExtra("WalletNum");
            showWalletFromIntent(outAccText, outWalletText, outBalanceText, data);
            // A new out wallet changes which in wallets apply, so they are queried again.
            refreshBalances();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.wallet_opt_change:
                // The out-wallet list is fetched first; WalletList opens only from
                // onRequestSuccess case 2.
                helper.startRequest(this, 2);
                break;
            case R.id.wallet_transfer_in:
                if(!inWalletNum.equals("")) {
                    Intent intent = new Intent(this, WalletList.class);
                    intent.putExtra("Flag", R.integer.wallet_transfer_in);
                    startActivityForResult(intent, R.integer.wallet_transfer_in);
                } else {
                    helper.showToast("无可转入钱包");
                }
                break;
            case R.id.wallet_transfer_next:
                // The auth dialog opens only for a non-empty amount and an available in wallet.
                // The transfer request itself starts in onAuthCode.
                amount = moneyInput.getText().toString();
                if (amount.equals("")) {
                    helper.showToast("请输入转账金额");
                } else {
                    if (!inWalletNum.equals("")) {
                        helper.hideKeyboard();
                        helper.requestAuthCode(this);
                    } else {
                        helper.showToast("没有可转入的钱包");
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_transfer);
        helper = new AppUtil(this);
        helper.setTitle("钱包转账");

        Button next = (Button) findViewById(R.id.wallet_transfer_next);
        TextView change = (TextView) findViewById(R.id.wallet_opt_change);
        RelativeLayout inAcc = (RelativeLayout) findViewById(R.id.wallet_transfer_in);

        inAccText = (TextView) findViewById(R.id.wallet_transfer_acc);
        inWalletText = (TextView) findViewById(R.id.wallet_transfer_wallet);
        inMoneyText = (TextView) findViewById(R.id.wallet_transfer_money);
        outAccText = (TextView) findViewById(R.id.wallet_opt_acc);
        outWalletText = (TextView) findViewById(R.id.wallet_opt_wallet);
        outBalanceText = (TextView) findViewById(R.id.wallet_opt_balance);
        moneyInput = (MoneyEditText) findViewById(R.id.wallet_opt_money);

        next.setOnClickListener(this);
        change.setOnClickListener(this);
        inAcc.setOnClickListener(this);
        // Runs after every view is found, because it writes into the text views.
        loadWalletsFromIntent(getIntent());
    }

    @Override
    public void update(Observable observable, Object o) {
        finish();
    }
}
