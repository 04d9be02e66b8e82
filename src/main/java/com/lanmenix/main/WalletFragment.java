package com.lanmenix.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmenix.zytk35.common.R;

/**
 * One page of the home tab's wallet pager: the wallet name and balance from the String arguments
 * MainFragment copies from the wallet map (WalletName, MonDBCurr, ...).
 */
public class WalletFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wallet_fragment, container, false);
        Bundle args = getArguments();
        TextView name = (TextView) v.findViewById(R.id.wallet_fragment_name);
        TextView money = (TextView) v.findViewById(R.id.wallet_fragment_money);

        name.setText(args.getString("WalletName"));
        money.setText(args.getString("MonDBCurr"));
        return v;
    }
}
