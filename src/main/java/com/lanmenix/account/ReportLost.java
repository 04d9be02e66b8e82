/*
 * Lists the user's accounts whose status is 1 (valid) or 2 (lost), and lets a tapped row be
 * reported lost or unlocked. onResume clears the list and starts request 1. When that succeeds,
 * filterCards and loadCardList parse the QueryAccInfo.aspx response into accList. A tap stores the
 * row's number, status and action label. A lost account must first pass the permission query
 * (request 3), while a valid account goes straight to the auth-code prompt. onAuthCode stores the
 * code and starts request 2, which reads the stored row fields, so a tap must come before it.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lanmenix.adapter.ReportStatusAdapter;
import com.lanmenix.listener.AuthCodeListener;
import com.lanmenix.callback.RequestCallback;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.widget.LoadableListView;
import com.lanmenix.zytk35.common.R;

import java.util.ArrayList;
import java.util.HashMap;

// 挂失解挂界面
// 请求码：1 查询账户信息，2 挂失/解挂，3 查询自助解挂权限
public class ReportLost extends Activity implements AdapterView.OnItemClickListener,
		RequestCallback, AuthCodeListener {
	private LoadableListView listView;
	/**
	 * Backing list shared with accAdapter. It is mutated in place and then notifyDataSetChanged is
	 * called, so the adapter always shows this same list object.
	 */
	private ArrayList<HashMap<String, String>> accList;
	private ReportStatusAdapter accAdapter;
	private AppUtil requester;
	/**
	 * accNum, accStatus and optName are captured from the tapped row in onItemClick. They are read
	 * later when request 2 is built and when its success is shown.
	 */
	private String accNum;
	private String accStatus;
	/**
	 * Set by onAuthCode just before request 2 starts; performRequest reads it for the
	 * report/unlock call.
	 */
	private String authCode;
	private String optName;

	private void initList() {
		listView = (LoadableListView) findViewById(R.id.report_lost_list);
		accList = new ArrayList<HashMap<String, String>>();
		// Keys map in order to the view ids: AccName to name, Type to type, Flag to status and
		// OptName to the action label. Type, Flag and OptName are added by filterCards and
		// loadCardList.
		accAdapter = new ReportStatusAdapter(this, accList,
				R.layout.report_lost_item, new String[] { "AccName", "Type",
						"Flag", "OptName" }, new int[] {
						R.id.report_lost_item_name,
						R.id.report_lost_item_type,
						R.id.report_lost_item_status,
						R.id.report_lost_item_opt });
		listView.setAdapter(accAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * AccStatus：1.有效，2.挂失。列表只显示这两种状态的账户
	 */
	private void filterCards(ArrayList<HashMap<String, String>> rawList,
			ArrayList<HashMap<String, String>> filteredList) {
		// The same map objects are kept, with Flag and Type added. For example, AccStatus 2 with
		// AccType 0 gets Flag 挂失 and Type 主卡, while an item with AccStatus 3 is dropped.
		for (HashMap<String, String> item : rawList) {
			String status = item.get("AccStatus");
			if (status.equals("1") || status.equals("2")){
				item.put("Flag", flagText(status));
				item.put("Type", cardTypeText(item.get("AccType")));
				filteredList.add(item);
			}
		}
	}

	// 账户状态转为显示文本
	private String flagText(String accStatus) {
		// filterCards only calls this with status 1 or 2, so from there the default branch is
		// never reached.
		switch (accStatus) {
		case "1":
			return "有效";
		case "2":
			return "挂失";
		default:
			return "有效";
		}
	}

	/**
	 * Maps AccType 0 and 1 to the primary and secondary card labels; any other type falls to the
	 * default text.
	 */
	private String cardTypeText(String type) {
		switch (type) {
		case "0":
			return "主卡";
		case "1":
			return "副卡";
		default:
			return "有效";
		}
	}

	/**
	 * Parses the stored response for QueryAccInfo.aspx, the URL request 1 sent to, instead of
	 * sending again. accList was cleared in onResume, so filtered entries are appended to an empty
	 * list.
	 */
	private void loadCardList() {
		ArrayList<HashMap<String, String>> temp = new ArrayList<HashMap<String, String>>();
		// 获取账号信息
		requester.parseList("QueryAccInfo.aspx", temp);
		filterCards(temp, accList);
		if (accList.size() > 0) {
			// The action label is the opposite of the state: status 1 offers 挂失 and status 2
			// offers 解挂.
			for (HashMap<String, String> item : accList) {
				item.put("OptName",
						item.get("AccStatus").equals("1") ? "挂失" : "解挂");
			}
			accAdapter.notifyDataSetChanged();
			listView.loadComplete();
		} else
			listView.showMessage("没有可以挂失或解挂的卡片");
	}

	/**
	 * Runs after request 3 succeeds. Only UnLostState 1 leads on to the auth-code prompt, and from
	 * there to request 2.
	 */
	private void checkUnlockAuth() {
		if (requester.getField("QueryAccAuth.aspx", "UnLostState").equals(
				"1"))
			requester.requestAuthCode(this);
		else
			requester.showToast("您没有自助解挂的权限");
	}

	@Override
	public void onAuthCode(String authCode) {
		this.authCode = authCode;
		// Request 2 goes out with the accNum and accStatus captured at the tap plus this code.
		requester.startRequest(this, 2);
	}

	@Override
	public boolean performRequest(int requestCode) {
		String request = "";
		String url = "";
		// Any code other than 1 and 3 builds the report/unlock request.
		switch (requestCode) {
		case 3:
			url = "QueryAccAuth.aspx";
			request = ApiRequests.queryAccAuth(requester.getUserId());
			break;
		case 1:
			url = "QueryAccInfo.aspx";
			request = ApiRequests.queryAccInfo(requester.getUserId());
			break;
		case 2:
		default:
			url = "ReportLost.aspx";
			// Sends the tapped account's current status, not the target one, with its number and
			// the auth code.
			request = ApiRequests.reportLost(accNum,
					accStatus,authCode);
			break;
		}

		return requester.sendRequest(url, request);
	}

	@Override
	public void onRequestSuccess(int requestCode) {
		switch (requestCode) {
		case 1:
			loadCardList();
			break;
		case 3:
			// Dismisses the progress shown in onItemClick before the permission check may open the
			// auth dialog.
			requester.dismissProgress();
			checkUnlockAuth();
			break;
		case 2:
		default:
			// optName is the label chosen at tap time, so the success message names 挂失 or 解挂.
			requester.showSuccess(optName);
			requester.dismissAuthDialog();
			break;
		}
	}

	// 请求失败
	@Override
	public void onRequestFailure(int requestCode) {
		// Both dismissals run whichever request failed, covering the progress from request 3 and
		// the dialog from request 2.
		requester.dismissProgress();
		requester.dismissAuthDialog();
		// A failed account query shows the same message as an empty filtered list.
		if (requestCode == 1)
			listView.showMessage("没有可以挂失或解挂的卡片");
		else
			requester.showError();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_lost);

		requester = new AppUtil(this);
		requester.setTitle("挂失解挂");

		// Loading starts in onResume rather than here, so the list is fetched again each time the
		// screen returns.
		initList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		HashMap<String, String> account = accList.get(position);
		accNum = account.get("AccNum");
		accStatus = account.get("AccStatus");
		optName = account.get("OptName");

		// Unlocking (status 2) needs the permission query first; reporting lost (status 1) prompts
		// for the code directly.
		if (accStatus.equals("2")) {
			requester.showProgress();
			requester.startRequest(this, 3);
		} else {
			requester.requestAuthCode(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cleared first because loadCardList appends to accList.
		accList.clear();
		accAdapter.notifyDataSetChanged();
		requester.startRequest(this, 1);
	}
}
