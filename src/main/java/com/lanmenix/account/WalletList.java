/*
 * Lists the user's wallets grouped under their accounts, either to show balances or to let a
 * caller pick a wallet. The "Flag" extra sets the mode, and the mode chooses the query endpoint.
 * onCreate builds an expandable list whose group rows are empty placeholders and whose child rows
 * show account name, wallet name and balance. In any mode other than balance, tapping a wallet
 * returns all of its fields as extras, with the mode as the result code, and closes the screen.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.lanmenix.util.AppUtil;
import com.lanmenix.zytk35.common.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WalletList extends Activity implements
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    private ArrayList<ArrayList<HashMap<String, String>>> walletGroups;
    private int walletType;
    private String queryUrl;
    private AppUtil helper;

    /**
     * Transfer-out reads QueryOutWallet.aspx, and pay and transfer-in read QueryInWallet.aspx. Any
     * other value, including the balance default, reads QueryAccWallet.aspx.
     */
    private void resolveQueryUrl() {
        switch (walletType) {
            case R.integer.wallet_transfer_out:
                queryUrl = "QueryOutWallet.aspx";
                break;
            case R.integer.wallet_pay:
            case R.integer.wallet_transfer_in:
                queryUrl = "QueryInWallet.aspx";
                break;
            default:
                queryUrl = "QueryAccWallet.aspx";
                break;
        }
    }

    private void expandAllGroups(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int size = adapter.getGroupCount();

        for (int i = 0; i < size; i++) {
            list.expandGroup(i);
        }
    }

    /**
     * One empty map per account gives the adapter the right group count, while the group layout
     * binds no keys and shows nothing.
     */
    private ArrayList<HashMap<String, String>> createEmptyGroups() {
        ArrayList<HashMap<String, String>> accGroups =
                new ArrayList<HashMap<String, String>>();
        helper.parseList(queryUrl, accGroups);
        ArrayList<HashMap<String, String>> emptyGroups =
                new ArrayList<HashMap<String, String>>();

        for (int i = 0; i < accGroups.size(); i++) {
            emptyGroups.add(new HashMap<String, String>());
        }

        return emptyGroups;
    }

    private ArrayList<ArrayList<HashMap<String, String>>> loadWalletGroups() {
        ArrayList<HashMap<String, String>> accGroups = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> cachedWalletGroups =
                new ArrayList<ArrayList<HashMap<String, String>>>();
        helper.parseList(queryUrl, accGroups);
        helper.parseGroupedList(queryUrl, cachedWalletGroups);
        // Appends to the walletGroups field and returns that same list, so the adapter and
        // onChildClick index the same data. A second call would add every group again.
        walletGroups.addAll(cachedWalletGroups);

        for (int i = 0; i < accGroups.size(); i++) {
            String accName = accGroups.get(i).get("AccName");
            String accNum = accGroups.get(i).get("AccNum");
            // Account i is paired with wallet group i, so parseGroupedList must yield at least as
            // many groups as there are accounts, or get(i) throws.
            ArrayList<HashMap<String, String>> walletGroup = walletGroups.get(i);
            ArrayList<HashMap<String, String>> openWallets = new ArrayList<HashMap<String, String>>();

            for (int j = 0; j < walletGroup.size(); j++) {
                HashMap<String, String> wallet = walletGroup.get(j);
                // Each wallet gets the account number and name, so a picked wallet carries them
                // back to the caller.
                wallet.put("AccNum", accNum);
                wallet.put("AccName", accName);
                String isOpen = wallet.get("IsOpen");

                if(isOpen != null && isOpen.equals("1")) {
                    openWallets.add(wallet);
                }
            }

            // In both transfer modes, wallets whose IsOpen is "1" are removed from their group.
            if(walletType == R.integer.wallet_transfer_in
                    || walletType == R.integer.wallet_transfer_out) {
                walletGroup.removeAll(openWallets);
            }
        }

        return walletGroups;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        if (walletType != R.integer.wallet_balance) {
            // Indexes the same list the adapter was built from.
            HashMap<String, String> wallet = walletGroups.get(groupPosition).get(childPosition);
            Intent data = new Intent();

            for (String key : wallet.keySet()) {
                data.putExtra(key, wallet.get(key));
            }

            // The result code is the mode itself; WalletTransfer's onActivityResult tells the two
            // picks apart by it.
            setResult(walletType, data);
            finish();
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_list);
        helper = new AppUtil(this);
        helper.setTitle("钱包余额");
        // Without the extra, the screen shows balances only and ignores taps.
        walletType = getIntent().getIntExtra("Flag", R.integer.wallet_balance);
        walletGroups =
                new ArrayList<ArrayList<HashMap<String, String>>>();
        resolveQueryUrl();

        ExpandableListView listView =
                (ExpandableListView) findViewById(R.id.wallet_list_view);
        // Arguments are evaluated left to right, so createEmptyGroups runs before
        // loadWalletGroups. Both need queryUrl, which resolveQueryUrl has just set.
        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(this,
                createEmptyGroups(), R.layout.empty, new String[0], new int[0], loadWalletGroups(),
                R.layout.wallet_list_item, new String[]{"AccName", "WalletName", "MonDBCurr"},
                new int[]{R.id.wallet_list_item_acc,
                        R.id.wallet_list_item_wallet, R.id.wallet_list_item_money});

        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);

        if (walletType != R.integer.wallet_balance) {
            listView.setBackgroundResource(R.drawable.clicked_background);
        }

        // Must follow setAdapter, because it reads the group count from the attached adapter.
        expandAllGroups(listView);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        // Consuming every group click keeps the groups from collapsing.
        return true;
    }
}
