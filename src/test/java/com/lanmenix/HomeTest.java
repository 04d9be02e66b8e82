/*
 * Drives the logged-in home screen through its tabs and the double Back to exit. It also covers
 * the wallet pages and the menu grid that opens further screens, and recharge for a user without a
 * bank card. Other tests cover the wallet list in browse and pick mode, and the mine tab's
 * profile, rows and quit. tab clicks a tab and idles the looper, shown flattens a view tree into
 * its joined texts, and wallets renders every child row of the wallet list's adapter into one
 * string. Each started screen is taken with next, which consumes its intent so that the following
 * check sees only the next one.
 */
package com.lanmenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.lanmenix.account.*;
import com.lanmenix.util.AppUtil;
import com.lanmenix.zytk35.common.R;

import org.junit.Test;

import java.util.TreeSet;

public class HomeTest extends AppTestBase {

    /** Tabs and Back. */
    @Test
    public void tabsSwitchAndBackTwiceCloses() throws Exception {
        AccountMain main = login(ZHANG, "111111");
        int[] content = {R.id.main_fragment_grid, R.id.bill_consume_sum, R.id.mine_quit};
        // The first three entries are the normal icons and the last three the selected ones, so
        // tab i uses index i when off and i + 3 when on.
        int[] icons = {R.drawable.tab_main_normal, R.drawable.tab_bill_normal, R.drawable.tab_mine_normal,
                R.drawable.tab_main_selected, R.drawable.tab_bill_selected, R.drawable.tab_mine_selected};
        // Ending back on tab 0 also checks that leaving a tab restores its normal colour and icon.
        for (int current : new int[]{0, 1, 2, 0}) {
            TabWidget tabs = tab(main, current);
            assertTrue(main.findViewById(content[current]).isShown());
            for (int i = 0; i < 3; i++) {
                boolean on = i == current;
                assertEquals(on ? Color.rgb(3, 169, 244) : Color.rgb(51, 51, 51),
                        ((TextView) tabs.getChildAt(i).findViewById(R.id.tab_item_text)).getCurrentTextColor());
                ImageView icon = tabs.getChildAt(i).findViewById(R.id.tab_item_image);
                assertEquals(icons[on ? i + 3 : i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            }
        }
        // The first Back only shows the toast, and the second one finishes the activity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次返回键退出掌上一卡通", toast());
        assertFalse(main.isFinishing());
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    /** Wallet pages, grid and recharge. */
    @Test
    public void homePagesWalletsAndOpensScreens() throws Exception {
        AccountMain main = login(ZHANG, "111111");
        ViewPager pager = main.findViewById(R.id.main_fragment_pager);
        // With page 1 current, the pager keeps its neighbours 0 and 2 laid out as children too,
        // and the TreeSet sorts their texts so that child order doesn't matter.
        pager.setCurrentItem(1, false);
        TreeSet<String> pages = new TreeSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(shown(pager.getChildAt(i)));
        }
        assertEquals("[现金钱包100.00余额(元), 现金钱包20.00余额(元), 补助钱包50.00余额(元)]", pages.toString());
        // The index strip has one child per wallet page.
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.main_fragment_index)).getChildCount());
        // Grid positions 2, 4 and 5 open three different screens, and each is checked by class
        // before the next click.
        grid(main, 2);
        next(DoorAuthority.class);
        grid(main, 4);
        next(Event.class);
        grid(main, 5);
        next(DoorPassword.class);
        main.findViewById(R.id.main_fragment_rechage).performClick();
        next(Recharge.class);
    }

    /** No bank card. */
    @Test
    public void rechargeNeedsBankCard() throws Exception {
        // LI has no bound bank card, so recharge answers with a toast instead of opening Recharge.
        login(LI, "222222").findViewById(R.id.main_fragment_rechage).performClick();
        assertEquals("该账户未绑定银行卡", toast());
    }

    /** Balances and pick mode. */
    @Test
    public void walletListShowsBalancesAndPicks() throws Exception {
        AccountMain main = login(ZHANG, "111111");
        grid(main, 0);
        // Groups end with "|" and rows with ";", so this is two groups of two wallets each.
        assertEquals("张三现金钱包100.00;张三补助钱包50.00;|张三现金钱包20.00;张三电控钱包0.00;|",
                wallets(next(WalletList.class)));
        grid(main, 1);
        WalletTransfer transfer = next(WalletTransfer.class);
        transfer.findViewById(R.id.wallet_opt_change).performClick();
        WalletList pick = next(WalletList.class);
        // Opened from the transfer screen to pick a wallet, the list offers only the first group.
        assertEquals("张三现金钱包100.00;张三补助钱包50.00;|", wallets(pick));
        ((ExpandableListView) pick.findViewById(R.id.wallet_list_view)).performItemClick(null, 2, 0);
        assertTrue(pick.isFinishing());
        // The pick screen's result code and intent are handed to the transfer screen by hand, as
        // the system would deliver them.
        shadowOf(transfer).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals("补助钱包50.00", text(transfer, R.id.wallet_opt_wallet) + text(transfer, R.id.wallet_opt_balance));
        // The target side updates after the pick, so the test waits for its wallet name before
        // reading the amount.
        waitFor(() -> text(transfer, R.id.wallet_transfer_wallet).equals("现金钱包"));
        assertEquals("100.00", text(transfer, R.id.wallet_transfer_money));
    }

    /** The mine tab. */
    @Test
    public void mineShowsProfileOpensRowsAndQuits() throws Exception {
        AccountMain main = login(ZHANG, "111111");
        // The photo reply must be stored before the mine tab is opened, or the picture check would
        // race it.
        waitFor(() -> new AppUtil(app).getField("QueryAccPhoto.aspx", "Photo") != null);
        tab(main, 2);
        assertEquals("张三2017001", text(main, R.id.mine_name) + text(main, R.id.mine_per_code));
        // The picture's width of 16 shows that the served photo, not a placeholder, is displayed.
        assertEquals(16, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.mine_pic)).getDrawable()).getBitmap().getWidth());
        int[] rows = {R.id.mine_event, R.id.mine_door, R.id.mine_opt, R.id.mine_pwd, R.id.mine_about, R.id.mine_per_info};
        Class<? extends Activity>[] screens = new Class[]{Event.class, DoorAuthority.class, OptRecord.class,
                ModifyPwdSelect.class, About.class, PersonalInfo.class};
        // Each row must start its own screen, and since next consumes the intent, a row that
        // opened nothing would fail on the following one.
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            next(screens[i]);
        }
        main.findViewById(R.id.mine_quit).performClick();
        // Quitting stores loginStatus "0" and opens the login screen prefilled with the last user.
        assertEquals("0", new AppUtil(app).getPreference("loginStatus"));
        assertEquals(ZHANG, text(next(AccountLogin.class), R.id.account_login_usr_name));
        assertTrue(main.isFinishing());
    }

    private static TabWidget tab(AccountMain main, int index) {
        TabWidget tabs = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
        tabs.getChildAt(index).performClick();
        // waitFor with a constant true idles the main looper once, so the tab switch finishes
        // before anything is checked.
        waitFor(() -> true);
        return tabs;
    }

    private static String shown(View view) {
        // Texts are joined depth-first with no separator, a parent's text before its children's.
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown += shown(((ViewGroup) view).getChildAt(i));
        }
        return shown;
    }

    private static String wallets(WalletList list) {
        ExpandableListView view = list.findViewById(R.id.wallet_list_view);
        ExpandableListAdapter adapter = view.getExpandableListAdapter();
        String shown = "";
        // The update clause appends "|" after every group, including the last one, so two groups
        // of rows a, b and c, d give "a;b;|c;d;|".
        for (int g = 0; g < adapter.getGroupCount(); g++, shown += "|") {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Passing no convertView makes each row be built fresh from the adapter.
                shown += shown(adapter.getChildView(g, c, false, null, view)) + ";";
            }
        }
        return shown;
    }
}
