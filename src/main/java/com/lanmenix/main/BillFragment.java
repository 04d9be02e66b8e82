/*
 * Bill tab fragment that turns the QueryBill.aspx rows into per-category sums. onCreate makes the
 * adapters and their lists once, and the request runs again on every onResume. onRequestSuccess
 * sums Money per Category in two ordered maps chosen by InOut. fillList then rewrites each
 * adapter's list and returns its total. The totals are also kept as strings, so onCreateView shows
 * the latest ones when the view is rebuilt.
 */
package com.lanmenix.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmenix.adapter.ChartColorAdapter;
import com.lanmenix.adapter.IncomeColorAdapter;
import com.lanmenix.callback.RequestCallback;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.zytk35.common.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bill tab: the QueryBill.aspx rows summed per Category, spending (InOut 0) and income (InOut 1)
 * in two coloured lists, each with its total.
 */
public class BillFragment extends Fragment implements RequestCallback {

    private AppUtil util;
    private ArrayList<HashMap<String, String>> consumeList, incomeList;
    private ChartColorAdapter consumeAdapter;
    private IncomeColorAdapter incomeAdapter;
    private TextView consumeSum, incomeSum;
    /**
     * These start as 0.00, so a view built before the first reply shows zero totals.
     */
    private String consumeText = "0.00", incomeText = "0.00";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        util = new AppUtil(getActivity());
        consumeList = new ArrayList<>();
        incomeList = new ArrayList<>();
        consumeAdapter = new ChartColorAdapter(getActivity(), consumeList, R.layout.bill_consume_item,
                new String[]{"Category", "Money"},
                new int[]{R.id.consume_sum_item_name, R.id.consume_sum_item_money});
        incomeAdapter = new IncomeColorAdapter(getActivity(), incomeList, R.layout.bill_income_item,
                new String[]{"Category", "Money"},
                new int[]{R.id.income_sum_item_name, R.id.income_sum_item_money});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bill, container, false);

        consumeSum = (TextView) v.findViewById(R.id.bill_consume_sum);
        incomeSum = (TextView) v.findViewById(R.id.bill_income_sum);
        ((ListView) v.findViewById(R.id.bill_consume_list)).setAdapter(consumeAdapter);
        ((ListView) v.findViewById(R.id.bill_income_list)).setAdapter(incomeAdapter);
        consumeSum.setText(consumeText);
        incomeSum.setText(incomeText);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request repeats on every resume, so returning to the tab reloads the bill; no
        // progress indicator is shown for it.
        util.startRequest(this, 1);
    }

    @Override
    public boolean performRequest(int requestCode) {
        return util.sendRequest("QueryBill.aspx", ApiRequests.queryBill(util.getUserId()));
    }

    @Override
    public void onRequestSuccess(int requestCode) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        util.parseList("QueryBill.aspx", rows);

        // Categories keep the order in which they first appear.
        LinkedHashMap<String, BigDecimal> consume = new LinkedHashMap<>();
        LinkedHashMap<String, BigDecimal> income = new LinkedHashMap<>();

        for (HashMap<String, String> row : rows) {
            // Only InOut "1" counts as income; every other value, including a missing one, is
            // summed as spending.
            LinkedHashMap<String, BigDecimal> sums = "1".equals(row.get("InOut")) ? income : consume;
            BigDecimal sum = sums.get(row.get("Category"));
            // Money must be a decimal string that BigDecimal accepts; a null or malformed value
            // throws here.
            BigDecimal money = new BigDecimal(row.get("Money"));
            // Example: two spending rows of one category with Money 3.5 and 2.25 leave a single
            // entry of 5.75.
            sums.put(row.get("Category"), sum == null ? money : sum.add(money));
        }

        consumeText = fillList(consume, consumeList);
        incomeText = fillList(income, incomeList);
        consumeSum.setText(consumeText);
        incomeSum.setText(incomeText);
        consumeAdapter.notifyDataSetChanged();
        incomeAdapter.notifyDataSetChanged();
    }

    /**
     * Puts one Category/Money map per sum into list and returns the total, both with two decimals.
     */
    private String fillList(LinkedHashMap<String, BigDecimal> sums, ArrayList<HashMap<String, String>> list) {
        BigDecimal total = BigDecimal.ZERO;
        // The list is cleared first because the adapter keeps this object, and each reply replaces
        // the earlier rows.
        list.clear();

        for (Map.Entry<String, BigDecimal> entry : sums.entrySet()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("Category", entry.getKey());
            // Each sum is rounded half up only for display, so 5.755 becomes 5.76.
            map.put("Money", entry.getValue().setScale(2, RoundingMode.HALF_UP).toPlainString());
            list.add(map);
            // The total adds the unrounded sums and rounds once, so it can differ from the shown
            // amounts: 0.005 and 0.005 each show 0.01, but the total is 0.01.
            total = total.add(entry.getValue());
        }

        // An empty map gives 0.00.
        return total.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    @Override
    public void onRequestFailure(int requestCode) {
        util.showError();
    }
}
