/*
 * Main screen fragment with a pager of wallet cards, a grid of menu shortcuts and three buttons
 * for recharge, scan and QR. Most actions use one numbered request cycle: util.startRequest(this,
 * code) leads to performRequest(code), which sends one or two page requests, and then
 * onRequestSuccess or onRequestFailure handles the same code by reading the stored replies through
 * util.getField or parseWalletList. Some flows chain codes: a transfer runs request 1 and then
 * request 2, retrying request 2 over each outgoing wallet until one succeeds. Wallet pages are
 * built from the QueryAccWallet reply on resume and rebuilt when request 4 succeeds. The
 * third-party login reply is kept in kailuJson and read by the JSON helpers.
 */
package com.lanmenix.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmenix.account.DoorAuthority;
import com.lanmenix.account.DoorPassword;
import com.lanmenix.account.Event;
import com.lanmenix.account.Recharge;
import com.lanmenix.account.RechargeRoad;
import com.lanmenix.account.ReportLost;
import com.lanmenix.account.Scan;
import com.lanmenix.account.VirtualCard;
import com.lanmenix.account.WalletList;
import com.lanmenix.account.WalletTransfer;
import com.lanmenix.adapter.FragmentAdapter;
import com.lanmenix.adapter.HideItemAdapter;
import com.lanmenix.callback.RequestCallback;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.widget.WalletViewPager;
import com.lanmenix.zytk35.common.R;
import com.klcxkj.zqxy.ui.MainUserActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class MainFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback, ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, RequestCallback {

    /**
     * Total balance from the third-party login reply, formatted by calcTotalMoney with two
     * decimals and passed to RechargeRoad as the Money extra; null until a login with error code 0
     * parses both amounts.
     */
    private String money;
    /**
     * Outgoing wallet that request 2 is trying; set in prepareTransfer, advanced in
     * onRequestFailure, and bundled as OutWallet once a receiving wallet is found.
     */
    private HashMap<String, String> selectedWallet;
    /**
     * One dot per wallet page, rebuilt by updateIndicators; the array index matches the pager
     * position.
     */
    private ImageView[] pageIndicators;
    private ArrayList<Fragment> pages;
    /**
     * accountWallets backs the pager pages; outWallets holds the parsed QueryOutWallet list that
     * the transfer flow walks through.
     */
    private ArrayList<HashMap<String, String>> accountWallets, outWallets;
    private FragmentAdapter pagerAdapter;
    /**
     * Prompt shown only when there are no wallet pages.
     */
    private TextView promptView;

    private View rootView;
    private LinearLayout indicatorLayout;
    /**
     * currentPage is the last selected pager position, walletIndex is the outWallets position
     * request 2 is trying, and pageCount equals pages.size() after refreshWallets.
     */
    private int currentPage = 0, walletIndex = 0, pageCount = 0;

    private SimpleAdapter itemAdapter;
    private AppUtil util;

    /**
     * Raw body of the last login call, null when the fetch failed; getErrorCode and getDataField
     * parse it again on every call.
     */
    private String kailuJson;
    /**
     * Set when login returns code 5; shown and cleared by the next failure of request 6 or 7, and
     * otherwise left in place.
     */
    private String pendingMessage;

    private Context context;
    private boolean requested = false;

    /**
     * Also creates accountWallets, so onCreate must call this before anything runs refreshWallets.
     * The grid binds each map's ItemName to the text view and Icon to the image view.
     */
    private void initAdapter() {
        accountWallets = new ArrayList<>();
        itemAdapter = new HideItemAdapter(getActivity(), buildMenuItems(), R.layout.home_item, new String[]{"ItemName", "Icon"},
                new int[]{R.id.home_item_name, R.id.home_item_icon});
    }

    /**
     * Copies every entry as a string extra so a wallet map can travel in an Intent; an empty map
     * gives an empty Bundle.
     */
    private Bundle toBundle(HashMap<String, String> map) {
        Set<String> keys = map.keySet();
        Bundle bundle = new Bundle();

        for (String key : keys) {
            bundle.putString(key, map.get(key));
        }

        return bundle;
    }

    /**
     * Plain GET of a full URL; returns the body with each line trimmed and joined without
     * separators, e.g. lines "  {a:1" and "}" become "{a:1}". Returns null on any status other
     * than 200 or on any exception, so callers treat null as failure.
     */
    private String fetchUrl(String param) {
        String result = null;

        try {
            URL url = new URL(param);
            AppUtil.log("url = " + url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // Five-second limit on establishing the connection only.
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            urlConnection.connect();//连接，从上述至此的配置必须要在connect之前完成

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader streamReader = new InputStreamReader(inputStream, "utf-8");
                BufferedReader bufferedReader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line.trim());
                }

                AppUtil.log("result = " + stringBuilder.toString());
                result = stringBuilder.toString();
                bufferedReader.close();
                streamReader.close();
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Grid entries in display order; the position passed to onItemClick indexes this list, so
     * reordering names or icons changes which action each cell starts. Icons are stored as
     * resource ids in string form because the adapter maps hold only strings.
     */
    private ArrayList<HashMap<String, String>> buildMenuItems() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        String[] itemNames = {"钱包余额", "钱包转账", "我的门禁", "挂失解挂", "我的考勤", "开门密码"};
        HashMap<String, String> map;
        int[] itemIcon = {R.drawable.home_wallet_manager,
                R.drawable.home_wallet_transfer,
                R.drawable.home_door,
                R.drawable.home_report_lost,
                R.drawable.home_event_record,
                R.drawable.home_apply_pwd};

        for (int i = 0; i < itemNames.length; ++i) {
            map = new HashMap<>();
            map.put("ItemName", itemNames[i]);
            map.put("Icon", itemIcon[i] + "");
            list.add(map);
        }

        return list;
    }

    /**
     * Moves the highlight from oldPage to newPage; does nothing when there are no dots or the page
     * did not change.
     */
    private void updatePageIndicator(int newPage, int oldPage) {
        if (pageIndicators.length == 0) {
            return;
        }

        if (newPage == oldPage) {
            return;
        }

        pageIndicators[newPage].setImageResource(R.drawable.page_selected);
        pageIndicators[oldPage].setImageResource(R.drawable.page_normal);
    }

    /**
     * Strips one trailing slash so a path can be appended, e.g. "host/" becomes "host" and "host"
     * stays unchanged; a double slash loses only its last character.
     */
    private String formatServer(String urlStr) {
        if (urlStr.charAt(urlStr.length() - 1) == '/') {
            urlStr = urlStr.substring(0, urlStr.length() - 1);
        }

        return urlStr;
    }

    /**
     * Rebuilds the dot row from scratch to match pageCount and highlights currentPage.
     */
    private void updateIndicators() {
        ImageView imageView;
        pageIndicators = new ImageView[pageCount];
        indicatorLayout.removeAllViews();
        ViewGroup.LayoutParams params;

        for (int i = 0; i < pageCount; ++i) {
            imageView = new ImageView(getActivity());
            // Added before reading layout params because LinearLayout assigns default params on
            // addView; before that getLayoutParams returns null.
            indicatorLayout.addView(imageView);
            params = imageView.getLayoutParams();
            params.width = AppUtil.dpToPx(context, 30);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageView.setLayoutParams(params);
            imageView.setImageResource(R.drawable.page_normal);
            pageIndicators[i] = imageView;
        }

        // With zero pages the array is empty, so there is nothing to highlight.
        if (pageCount > 0) {
            pageIndicators[currentPage].setImageResource(R.drawable.page_selected);
        }

        // A single page needs no indicator, so the row is hidden for zero or one page.
        if (pageCount <= 1) {
            indicatorLayout.setVisibility(View.GONE);
        } else {
            indicatorLayout.setVisibility(View.VISIBLE);
        }

        // INVISIBLE rather than GONE keeps the prompt's space in the layout.
        if (pageCount > 0) {
            promptView.setVisibility(View.INVISIBLE);
        } else {
            promptView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads a string under the data object of the login reply; returns null if kailuJson is null,
     * not JSON, or lacks data or the tag.
     */
    private String getDataField(String tag) {
        try {
            JSONObject jsonObject = new JSONObject(kailuJson);
            jsonObject = jsonObject.getJSONObject("data");
            return jsonObject.getString(tag);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Order matters: initAdapter creates accountWallets and the grid adapter that onCreateView
     * binds, and pages and pagerAdapter share one list, so later changes to pages appear after
     * notifyDataSetChanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAdapter();

        util = new AppUtil(getActivity());
        pages = new ArrayList<>();
        // The child manager is used because the wallet pages are fragments nested inside this one.
        pagerAdapter = new FragmentAdapter(getChildFragmentManager(), pages);
        outWallets = new ArrayList<>();
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused whenever the fragment's view is recreated, keeping its
        // listeners, adapters and pages.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.main_fragment, container, false);

            GridView gridView = (GridView) rootView.findViewById(R.id.main_fragment_grid);
            promptView = (TextView) rootView.findViewById(R.id.main_fragment_prompt);

            WalletViewPager viewPager = (WalletViewPager) rootView.findViewById(R.id.main_fragment_pager);
            indicatorLayout = (LinearLayout) rootView.findViewById(R.id.main_fragment_index);

            TextView rechargeBtn = (TextView) rootView.findViewById(R.id.main_fragment_rechage);
            TextView scanBtn = (TextView) rootView.findViewById(R.id.opt_main_fragment_scan);
            TextView qrBtn = (TextView) rootView.findViewById(R.id.main_fragment_qr);

            rechargeBtn.setOnClickListener(this);
            qrBtn.setOnClickListener(this);
            scanBtn.setOnClickListener(this);

            gridView.setAdapter(itemAdapter);
            gridView.setOnItemClickListener(this);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(this);
        }

        // A reused view may still be attached to its old container, and a View can have only one
        // parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();

        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Resets walletIndex so each transfer tries outgoing wallets from position 0.
     */
    private void startTransfer() {
        util.showProgress();
        walletIndex = 0;
        util.startRequest(this, 1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows pages from the already stored QueryAccWallet reply at once; request 4 then fetches
        // a fresh reply and rebuilds them on success.
        refreshWallets();
        util.startRequest(this, 4);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Two requests in sequence: GetRandomNum, then GetOrderNum only if the first succeeded; true
     * only when both succeed.
     */
    private boolean fetchOrderNum() {
        String params = ApiRequests.getRandomNum(util.getUserId());
        String url = "GetRandomNum.aspx";

        boolean result = util.sendRequest(url, params);

        if (!result) {
            return result;
        }

        params = ApiRequests.getOrderNum(util.getUserId());
        url = "GetOrderNum.aspx";

        return util.sendRequest(url, params);
    }

    /**
     * Logs in to the third-party service whose Server and PrjID come from the stored GetKailuInfo
     * reply. Returns true for error code 0 when both amounts parse, and for code 5 only when
     * called for request 6, so the user center still opens while request 7 fails and shows
     * pendingMessage. A null body, any other code or unparsable amounts give false.
     */
    private boolean loginKailu(int flag) {
        String server = formatServer(util.getField("GetKailuInfo.aspx", "Server"));
        String prjId = util.getField("GetKailuInfo.aspx", "PrjID");
        String url = server + "/appI/api/login2?";
        String params = "TelPhone=" + util.getUserId()
                + "&PrjID=" + prjId
                + "&Code=0&isOpUser=0&phoneSystem=Android&version=1.0.0";

        kailuJson = fetchUrl(url + params);
        String errorCode = getErrorCode();

        if (errorCode == null) {
            return false;
        } else if (errorCode.equals("5")) {
            pendingMessage = "请先到\"我的宿舍\"绑定设备";
            return flag == 6;
        } else if (errorCode.equals("0")) {
            money = calcTotalMoney();

            if (money != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds the pager pages from the stored QueryAccWallet reply. An empty list returns early
     * and leaves the current pages untouched; otherwise entries with IsOpen 1 are dropped and one
     * WalletFragment is made per remaining wallet, with its arguments copied from the wallet map.
     * Example: three wallets, one with IsOpen 1, give two pages and two dots.
     */
    private void refreshWallets() {
        accountWallets.clear();

        util.parseWalletList("QueryAccWallet.aspx", accountWallets);

        if (accountWallets.isEmpty()) {
            return;
        }

        pageCount = 0;
        pages.clear();
        // Runs after the empty check; if every wallet is filtered out, pageCount stays 0 and
        // updateIndicators shows the prompt.
        removeOpenedWallets();

        for (HashMap<String, String> map : accountWallets) {
            pageCount++;
            Bundle bundle = new Bundle();

            for (String key : map.keySet()) {
                bundle.putString(key, map.get(key));
            }

            Fragment f = new WalletFragment();
            f.setArguments(bundle);
            pages.add(f);
        }

        pagerAdapter.notifyDataSetChanged();
        updateIndicators();
    }

    /**
     * Drops entries whose IsOpen is exactly "1"; entries with no IsOpen key stay. Matches are
     * collected first and removed afterwards so the index loop does not skip elements.
     */
    private void removeOpenedWallets() {
        ArrayList<HashMap<String, String>> openWallets = new ArrayList<>();

        for (int i = 0; i < accountWallets.size(); ++i) {
            HashMap<String, String> map = accountWallets.get(i);
            String openState = map.get("IsOpen");

            if (openState != null && openState.equals("1")) {
                openWallets.add(map);
            }
        }

        accountWallets.removeAll(openWallets);
    }

    /**
     * Returns true only when every request in the chain succeeds; replies are read later through
     * util.getField and parseWalletList under the same page name.
     */
    @Override
    public boolean performRequest(int requestCode) {
        // Codes 4, 3, 2, 1 and any other code reach the single send at the end; codes 3 and 1
        // first send a preliminary page and stop early if it fails. Codes 5, 6 and 7 return from
        // their own branches.
        String url = "", params = "";
        boolean result = false;
        // marks that a request has run; the success callback acts only after this
        this.requested = true;

        if (requestCode == 5) {
            return fetchOrderNum();
        } else if (requestCode == 6) {
            url = "GetKailuInfo.aspx";
            params = ApiRequests.getKailuInfo(util.getUserId());
            result = util.sendRequest(url, params);

            if (result) {
                return loginKailu(requestCode);
            }

            return result;
        } else if (requestCode == 7) {
            url = "GetKailuInfo.aspx";
            params = ApiRequests.getKailuInfo(util.getUserId());
            result = util.sendRequest(url, params);

            if (result) {
                return loginKailu(requestCode);
            }

            return result;
        } else if (requestCode == 4) {
            params = ApiRequests.queryAccWallet(util.getUserId());
            url = "QueryAccWallet.aspx";
        } else if (requestCode == 3) {
            params = ApiRequests.queryAccInfo(util.getUserId());
            url = "QueryAccInfo.aspx";
            result = util.sendRequest(url, params);

            if (!result) {
                return result;
            }

            params = ApiRequests.queryAccAuth(util.getUserId());
            url = "QueryAccAuth.aspx";
        } else if (requestCode == 2) {
            // selectedWallet must be set by prepareTransfer or onRequestFailure before request 2
            // runs.
            String accNum = selectedWallet.get("AccNum");
            String walletNum = selectedWallet.get("WalletNum");
            params = ApiRequests.queryInWallet(util.getUserId(), accNum, walletNum);
            url = "QueryInWallet.aspx";
        } else if (requestCode == 1) {
            // Outgoing wallets first, then account auth for the AccStatus check in
            // prepareTransfer.
            params = ApiRequests.queryOutWallet(util.getUserId());
            url = "QueryOutWallet.aspx";

            result = util.sendRequest(url, params);

            if (!result) {
                return result;
            }

            params = ApiRequests.queryAccAuth(util.getUserId());
            url = "QueryAccAuth.aspx";
        } else {
            // Unlisted codes only query account auth.
            params = ApiRequests.queryAccAuth(util.getUserId());
            url = "QueryAccAuth.aspx";
        }

        result = util.sendRequest(url, params);
        return result;
    }

    @Override
    public void onRequestSuccess(int requestCode) {
        // Progress is dismissed before the requested check, so it closes even when nothing else
        // happens; codes 5 and 7 open an activity here, and the other codes delegate to helpers.
        util.dismissProgress();

        if (!requested) {
            return;
        }

        Intent i = null;

        if (requestCode == 1) {
            prepareTransfer();
            return;
        } else if (requestCode == 2) {
            openWalletTransfer();
            return;
        } else if (requestCode == 3) {
            startRecharge();
            return;
        } else if (requestCode == 4) {
            refreshWallets();
            return;
        } else if (requestCode == 5) {
            i = new Intent(getContext(), VirtualCard.class);
        } else if (requestCode == 6) {
            openUserCenter();
            return;
        } else if (requestCode == 7) {
            // Passes the formatted login total, the wallet fields from the GetKailuInfo reply, and
            // the login code and AccID from the login reply's data object.
            i = new Intent(getContext(), RechargeRoad.class);
            i.putExtra("Money", money);

            String walletMoney = util.getField("GetKailuInfo.aspx", "WalletMoney");
            String walletName = util.getField("GetKailuInfo.aspx", "WalletName");
            i.putExtra("WalletMoney", walletMoney);
            i.putExtra("WalletName", walletName);
            String loginCode = getDataField("loginCode");
            String accId = getDataField("AccID");
            i.putExtra("LoginCode", loginCode);
            i.putExtra("AccID", accId);
        }

        if (i != null) {
            startActivity(i);
        }
    }

    /**
     * Builds the third-party API base from the stored Server with its trailing slash removed and
     * /appI/api/ appended, the same path loginKailu uses.
     */
    private void openUserCenter() {
        Intent i = new Intent(getContext(), MainUserActivity.class);

        i.putExtra("tellPhone", util.getUserId());
        i.putExtra("PrjID", util.getField("GetKailuInfo.aspx", "PrjID"));
        i.putExtra("app_url", formatServer(util.getField("GetKailuInfo.aspx", "Server")) + "/appI/api/");
        i.putExtra("prijName", "我的宿舍");
        startActivity(i);
    }

    /**
     * Three checks in order before Recharge opens: a bound bank card, AccStatus exactly 1, and
     * BankTransState not 0; the first failing check shows its toast and stops.
     */
    private void startRecharge() {
        String bankCard = util.getField("QueryAccInfo.aspx", "BankCard");

        if (bankCard.equals("")) {
            util.showToast("该账户未绑定银行卡");
            return;
        }

        String state = util.getField("QueryAccAuth.aspx", "AccStatus");

        if (!state.equals("1")) {
            util.dismissProgress();

            util.showToast("账户状态异常，不能充值");
            return;
        }

        state = util.getField("QueryAccAuth.aspx", "BankTransState");

        if (state.equals("0")) {
            util.dismissProgress();

            util.showToast("该账户没有自助充值权限");
            return;
        }

        Intent i = new Intent(getContext(), Recharge.class);
        startActivity(i);
    }

    /**
     * Runs after request 1: accepts AccStatus 1, 2 or 3, parses the outgoing wallets, and asks
     * request 2 for the receiving wallet of the one at walletIndex.
     */
    private void prepareTransfer() {
        String state = util.getField("QueryAccAuth.aspx", "AccStatus");

        if (!(state.equals("1") || state.equals("2") || state.equals("3"))) {
            util.showToast("账户状态异常，不能转账");
            return;
        }

        outWallets.clear();
        util.parseWalletList("QueryOutWallet.aspx", outWallets);

        if (outWallets.isEmpty()) {
            util.showToast("没有可转账的钱包");
            return;
        }

        selectedWallet = outWallets.get(walletIndex);
        util.startRequest(this, 2);
    }

    /**
     * Resets walletIndex for the next transfer and opens WalletTransfer with the chosen outgoing
     * wallet and the first wallet of the QueryInWallet reply as bundles.
     */
    private void openWalletTransfer() {
        walletIndex = 0;
        ArrayList<HashMap<String, String>> inWallets = new ArrayList<>();

        util.parseWalletList("QueryInWallet.aspx", inWallets);
        Intent i = new Intent(getContext(), WalletTransfer.class);

        i.putExtra("OutWallet", toBundle(selectedWallet));
        i.putExtra("InWallet", toBundle(inWallets.get(0)));
        startActivity(i);
    }

    @Override
    public void onRequestFailure(int requestCode) {
        // Codes 6 and 7 show the login-specific message, code 2 moves on to the next outgoing
        // wallet, and any other code shows the generic error.
        if (requestCode != 2) {
            if (requestCode == 6 || requestCode == 7) {
                util.dismissProgress();

                if (pendingMessage != null) {
                    util.showToast(pendingMessage);
                    pendingMessage = null;
                } else {
                    util.showToast("第三方平台登录异常，请稍后重试");
                }

                return;
            }

            util.dismissProgress();
            util.showError();
            return;
        }

        // Example: with three outgoing wallets, failures at index 0 and 1 retry with 1 and 2; a
        // failure at 2 makes walletIndex 3, past the last index, so it resets to 0 and reports
        // that no wallet can transfer.
        walletIndex++;

        if (walletIndex <= outWallets.size() - 1) {
            selectedWallet = outWallets.get(walletIndex);
            util.startRequest(this, 2);
        } else {
            walletIndex = 0;

            util.dismissProgress();
            util.showToast("没有可转账的钱包");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // currentPage is updated after the dots so updatePageIndicator still receives the old
        // position.
        updatePageIndicator(position, currentPage);
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onClick(View view) {
        // Recharge and QR show progress because their results arrive through the request
        // callbacks; scan goes through the camera permission check instead.
        switch (view.getId()) {
            case R.id.main_fragment_rechage:
                util.showProgress();
                util.startRequest(this, 3);
                break;
            case R.id.opt_main_fragment_scan:
                checkCameraPermission();
                break;
            case R.id.main_fragment_qr:
                util.showProgress();
                util.startRequest(this, 5);
                break;
        }
    }

    private void checkCameraPermission() {
        // Runtime permissions exist only from Android 6.0 (API 23); older versions grant the
        // camera at install, so scan opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = getContext();

            // getContext returns null when the fragment is not attached to a host.
            if (context == null) {
                return;
            }

            int ret = context.checkSelfPermission(Manifest.permission.CAMERA);

            if (ret != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 8);
            } else {
                openScan();
            }
        } else {
            openScan();
        }
    }

    private void openScan() {
        Intent i = new Intent(getContext(), Scan.class);
        startActivity(i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the camera permission is requested, so grantResults[0] is its result; an
        // interrupted request gives empty arrays and counts as not granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openScan();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("相机权限");
            builder.setMessage("该应用的相机权限被禁用，请在开启权限后重试");
            // A null listener makes the button just dismiss the dialog.
            builder.setPositiveButton("确定", null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Adds AccMoney and GivenAccMoney from the login reply's data, divides by 1000 and formats
     * with two decimals; e.g. 12345 and 655 give 13000, shown as 13.00. Returns null if either
     * field is missing or not a number, which makes loginKailu return false.
     */
    private String calcTotalMoney() {
        try {
            float accAmount = Float.parseFloat(getDataField("AccMoney"));
            float givenAmount = Float.parseFloat(getDataField("GivenAccMoney"));
            float total = accAmount + givenAmount;

            total /= 1000.0f;
            DecimalFormat format = new DecimalFormat("0.00");

            return format.format(total);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Top-level error_code as a string; null when the body is missing or lacks the key, which
     * loginKailu treats as failure.
     */
    private String getErrorCode() {
        try {
            JSONObject jsonObject = new JSONObject(kailuJson);
            return jsonObject.getString("error_code");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Positions follow buildMenuItems order: 0 opens the wallet list with the balance flag, 1
     * starts the transfer chain, 2 to 5 open their screens directly, and 6 and 7 start the
     * third-party login requests with progress shown.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = null;

        switch (position) {
            case 0:
                i = new Intent(getActivity(), WalletList.class);
                i.putExtra("Flag", R.integer.wallet_balance);
                break;
            case 1:
                startTransfer();
                break;
            case 2:
                i = new Intent(getContext(), DoorAuthority.class);
                break;
            case 3:
                i = new Intent(getContext(), ReportLost.class);
                break;
            case 4:
                i = new Intent(getContext(), Event.class);
                break;
            case 5:
                i = new Intent(getContext(), DoorPassword.class);
                break;
            case 6:
                util.showProgress();
                util.startRequest(this, 6);
                break;

            case 7:
                util.showProgress();
                util.startRequest(this, 7);
                break;

            default:
                break;
        }

        if (i != null) {
            startActivity(i);
        }
    }
}
