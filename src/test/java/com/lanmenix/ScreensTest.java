/*
 * Robolectric screen tests for the account app: each one logs in as ZHANG through start(), opens
 * one feature from the home grid, the mine tab or the bill tab, waits for the server reply to fill
 * the screen and checks the rendered rows. Helpers reach screens (grid, mine) and then read list
 * rows straight from the adapters (sum, colour, group, child, icon, shown) instead of scrolling
 * the lists. Tests that change server state, such as a recharge or a new password, check the
 * effect on another screen or through a fresh login.
 */
package com.lanmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmenix.account.About;
import com.lanmenix.account.AccountLogin;
import com.lanmenix.account.AccountMain;
import com.lanmenix.account.DoorAuthority;
import com.lanmenix.account.DoorPassword;
import com.lanmenix.account.Event;
import com.lanmenix.account.ModifyPwdSelect;
import com.lanmenix.account.OptRecord;
import com.lanmenix.account.PersonalInfo;
import com.lanmenix.account.Recharge;
import com.lanmenix.success.PaySuccess;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.zytk35.common.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreensTest extends AppTestBase {

    /** Door authority (grid, mine row) lists the doors; door password is new each time. */
    @Test
    public void doorScreens() throws Exception {
        AccountMain main = start();
        // Grid cell 2 and the mine row both lead to DoorAuthority, and each route must list the
        // same two doors.
        checkDoors(grid(main, 2, DoorAuthority.class));
        // Each doorPwd call opens a new DoorPassword screen and fetches its own code, so the two
        // six-digit codes read back are expected to differ.
        assertNotEquals(doorPwd(main), doorPwd(main));
        checkDoors(mine(main, R.id.mine_door, DoorAuthority.class));
    }

    /** Events (grid, mine row) by day, newest first, an icon per type. */
    @Test
    public void eventScreen() throws Exception {
        AccountMain main = start();
        // Two event records are sent first: type 4 at 教学楼, then type 5 at 图书馆东门. Both fall on
        // today, so the list has a single date group.
        ask("QrCodeEventRecord.aspx", ApiRequests.qrCodeEventRecord(ZHANG, "4", "", "", "教学楼"));
        ask("QrCodeEventRecord.aspx", ApiRequests.qrCodeEventRecord(ZHANG, "5", "", "", "图书馆东门"));
        ExpandableListView list = (ExpandableListView) grid(main, 4, Event.class).findViewById(R.id.event_list);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(today(), shown(group(list), R.id.event_group_date));
        // Newest comes first, so the later record (type 5) is child 0 and renders as 门禁, and the
        // earlier one (type 4) is child 1 and renders as 考勤.
        View door = child(list, 0), attendance = child(list, 1);
        assertEquals("门禁 图书馆东门", shown(door, R.id.event_child_type) + " " + shown(door, R.id.event_child_object));
        assertEquals("考勤 教学楼", shown(attendance, R.id.event_child_type) + " " + shown(attendance, R.id.event_child_object));
        // A row shows only the time of day; the date is in the group header checked above.
        assertTrue(shown(door, R.id.event_child_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(R.drawable.event_door, icon(door));
        assertEquals(R.drawable.event_attendance, icon(attendance));
        // The second route only checks that the same single group appears.
        ExpandableListView again = (ExpandableListView) mine(main, R.id.mine_event, Event.class).findViewById(R.id.event_list);
        waitFor(() -> again.getExpandableListAdapter().getGroupCount() == 1);
    }

    /** Recharge checks the amount, raises the first wallet and shows in the operation record. */
    @Test
    public void rechargeAndOptRecord() throws Exception {
        AccountMain main = start();
        main.findViewById(R.id.main_fragment_rechage).performClick();
        Recharge recharge = next(Recharge.class);
        // Tapping next with an empty amount must stop at a toast, and the screen stays open.
        recharge.findViewById(R.id.recharge_next).performClick();
        assertEquals("请输入充值金额", toast());
        type(recharge, R.id.recharge_money, "20");
        recharge.findViewById(R.id.recharge_next).performClick();
        // The auth code entered here is the trade password. The success screen's finish button
        // must also close Recharge.
        authCode("123456");
        next(PaySuccess.class).findViewById(R.id.pay_success_finish).performClick();
        assertTrue(recharge.isFinishing());
        // A recharge of 20 that gives 120.00 means the wallet under key "100001/1" held 100.00
        // before.
        assertEquals("120.00", balances(ZHANG).get("100001/1"));
        ExpandableListView list = (ExpandableListView) mine(main, R.id.mine_opt, OptRecord.class).findViewById(R.id.opt_record_list);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(today(), shown(group(list), R.id.opt_group_date));
        View row = child(list, 0);
        assertEquals("充值 20.00", shown(row, R.id.opt_child_name) + " " + shown(row, R.id.opt_child_money));
        assertEquals(View.VISIBLE, row.findViewById(R.id.opt_child_split).getVisibility());
    }

    /** Modify password refuses a mismatch and a wrong old one; then only the new one logs in. */
    @Test
    public void modifyPassword() throws Exception {
        AccountMain main = start();
        ModifyPwdSelect pwd = mine(main, R.id.mine_pwd, ModifyPwdSelect.class);
        // The confirm differs from the new password by one digit, so the change is refused.
        assertEquals("两次输入的新密码不一致", changePwd(pwd, "111111", "888888", "888887"));
        // The old password 000000 is wrong, so the refusal text from the reply is shown.
        assertEquals("原密码错误", changePwd(pwd, "000000", "888888", "888888"));
        // A null confirm retypes the new password, so this change goes through. No toast is read,
        // because success opens PaySuccess instead.
        changePwd(pwd, "111111", "888888", null);
        next(PaySuccess.class).findViewById(R.id.pay_success_finish).performClick();
        assertTrue(pwd.isFinishing());
        // After quitting, the old password 111111 must fail and only 888888 must log in.
        main.findViewById(R.id.mine_quit).performClick();
        Activity relogin = next(AccountLogin.class);
        type(relogin, R.id.account_login_usr_name, ZHANG);
        type(relogin, R.id.account_login_password, "111111");
        relogin.findViewById(R.id.account_login_bt).performClick();
        assertEquals("用户名或密码错误", toast());
        login(ZHANG, "888888");
    }

    /** Personal info shows the account and photo; About shows name and version. */
    @Test
    public void personalInfoAndAbout() throws Exception {
        AccountMain main = start();
        // Waits until AppUtil gives back a Photo for QueryAccPhoto.aspx, so the ImageView check
        // below does not run before the photo reply arrives.
        waitFor(() -> new AppUtil(app).getField("QueryAccPhoto.aspx", "Photo") != null);
        PersonalInfo info = mine(main, R.id.mine_per_info, PersonalInfo.class);
        assertEquals("张三 2017001 计算机学院 6222021234567890", text(info, R.id.personal_info_name) + " "
                + text(info, R.id.personal_info_code) + " " + text(info, R.id.personal_info_dep) + " "
                + text(info, R.id.personal_info_card));
        assertTrue(((ImageView) info.findViewById(R.id.personal_info_photo)).getDrawable() instanceof BitmapDrawable);
        About about = mine(main, R.id.mine_about, About.class);
        assertEquals("掌上一卡通", text(about, R.id.about_name));
        assertEquals("版本 3.5.18.0308", text(about, R.id.about_version));
    }

    /** The bill tab sums bills per category, each with its chart colour. */
    @Test
    public void billTab() throws Exception {
        AccountMain main = start();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Tab 1 is the bill tab. Its views exist only once the fragment is attached, so the wait
        // checks for null before it reads any text. The consume total of 15.50 is the sum of the
        // two rows below: 3.00 + 12.50.
        waitFor(() -> main.findViewById(R.id.bill_consume_sum) != null && text(main, R.id.bill_consume_sum).equals("15.50"));
        assertEquals("100.00", text(main, R.id.bill_income_sum));
        ListView consume = (ListView) main.findViewById(R.id.bill_consume_list);
        assertEquals(2, consume.getAdapter().getCount());
        assertEquals("购物 3.00", sum(consume, 0, R.id.consume_sum_item_name, R.id.consume_sum_item_money));
        assertEquals("餐饮 12.50", sum(consume, 1, R.id.consume_sum_item_name, R.id.consume_sum_item_money));
        // Colours follow row position, not category: the first row of each list is blue and the
        // second is orange.
        assertEquals(app.getColor(R.color.chart_blue), colour(consume, 0, R.id.consume_sum_item_color));
        assertEquals(app.getColor(R.color.chart_orange), colour(consume, 1, R.id.consume_sum_item_color));
        ListView income = (ListView) main.findViewById(R.id.bill_income_list);
        assertEquals(1, income.getAdapter().getCount());
        assertEquals("充值 100.00", sum(income, 0, R.id.income_sum_item_name, R.id.income_sum_item_money));
        assertEquals(app.getColor(R.color.chart_blue), colour(income, 0, R.id.income_sum_item_color));
    }

    private AccountMain start() throws Exception {
        // Waits for the home grid fragment to be inflated before returning, because its views are
        // not there yet when login returns.
        AccountMain main = login(ZHANG, "111111");
        waitFor(() -> main.findViewById(R.id.main_fragment_grid) != null);
        return main;
    }

    /**
     * Taps grid cell pos through the base helper, then hands back next(type), which is the screen
     * the tap is expected to open.
     */
    private <T extends Activity> T grid(AccountMain main, int pos, Class<T> type) {
        grid(main, pos);
        return next(type);
    }

    private <T extends Activity> T mine(AccountMain main, int id, Class<T> type) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        waitFor(() -> main.findViewById(id) != null);
        main.findViewById(id).performClick();
        return next(type);
    }

    /**
     * Both routes to DoorAuthority must show exactly two doors in this order, each as its name
     * plus its end date.
     */
    private void checkDoors(DoorAuthority doors) {
        ListView list = (ListView) doors.findViewById(R.id.door_authority_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("图书馆东门 2027-12-31", sum(list, 0, R.id.door_authority_item_name, R.id.door_authority_item_time));
        assertEquals("实验楼101 2027-06-30", sum(list, 1, R.id.door_authority_item_name, R.id.door_authority_item_time));
    }

    private String doorPwd(AccountMain main) {
        DoorPassword pwd = grid(main, 5, DoorPassword.class);
        // A non-empty time shows that the password reply has been displayed. The code must then be
        // exactly six digits.
        waitFor(() -> text(pwd, R.id.door_password_time).length() > 0);
        assertTrue(text(pwd, R.id.door_password_pwd).matches("\\d{6}"));
        return text(pwd, R.id.door_password_pwd);
    }

    /**
     * Fills the old, new and confirm fields and taps OK. With a null confirm, the confirm field
     * gets newPwd and success is expected, so no toast is read and the method returns null.
     * Otherwise it returns the toast with the refusal.
     */
    private String changePwd(ModifyPwdSelect pwd, String old, String newPwd, String confirm) {
        type(pwd, R.id.modify_pwd_old, old);
        type(pwd, R.id.modify_pwd_new, newPwd);
        type(pwd, R.id.modify_pwd_confirm, confirm == null ? newPwd : confirm);
        pwd.findViewById(R.id.modify_pwd_ok).performClick();
        return confirm == null ? null : toast();
    }

    private static String sum(ListView list, int pos, int name, int money) {
        // Builds the row straight from the adapter with no recycled view, so the check works
        // whether or not the ListView has laid that row out. The two texts are joined with one
        // space.
        View row = list.getAdapter().getView(pos, null, list);
        return shown(row, name) + " " + shown(row, money);
    }

    private static int colour(ListView list, int pos, int id) {
        // The swatch's background must be a ColorDrawable; any other drawable fails the cast.
        return ((ColorDrawable) list.getAdapter().getView(pos, null, list).findViewById(id).getBackground()).getColor();
    }

    private static View group(ExpandableListView list) {
        // Builds group 0 as expanded; each test here expects only one date group.
        return list.getExpandableListAdapter().getGroupView(0, true, null, list);
    }

    private static View child(ExpandableListView list, int pos) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Builds child pos of group 0. The isLastChild flag is true only for the final child: with
        // two children, pos 1 is last and pos 0 is not.
        return adapter.getChildView(0, pos, pos == adapter.getChildrenCount(0) - 1, null, list);
    }

    private static int icon(View row) {
        // Robolectric's shadow records which drawable resource the icon was created from, so the
        // test can compare it with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.event_child_icon)).getDrawable()).getCreatedFromResId();
    }

    private static String shown(View view, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String today() {
        // Uses the same yyyy-MM-dd form as the group headers, in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
