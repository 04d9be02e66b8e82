package com.lanmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lanmenix.account.AccountMain;
import com.lanmenix.account.ServerSetting;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.zytk35.common.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app from its start against the stand-in server: a fresh server per test (or the one
 * named by -Dapp.server), its address saved through the ServerSetting screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String ZHANG = "13800000001", LI = "13800000002";
    protected Application app;
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String address = System.getProperty("app.server");
        if (address == null) {
            server = StubServer.start(0, new File("stubs/data"));
            address = server.getBaseUrl();
        }
        ServerSetting setting = Robolectric.buildActivity(ServerSetting.class).setup().get();
        type(setting, R.id.server_setting_address, address);
        setting.findViewById(R.id.server_setting_confirm).performClick();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the launcher activity as the app starts. */
    protected Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Logs in through the login screen's views and returns the main screen. */
    protected AccountMain login(String user, String password) throws Exception {
        Activity login = launch();
        type(login, R.id.account_login_usr_name, user);
        type(login, R.id.account_login_password, password);
        login.findViewById(R.id.account_login_bt).performClick();
        return next(AccountMain.class);
    }

    /** Idles the main looper until the condition holds, while requests run on their worker. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next started activity, checks its class and creates it. */
    protected <T extends Activity> T next(Class<T> type) {
        return start(type).get();
    }

    /** As next, giving the activity's controller. */
    protected <T extends Activity> ActivityController<T> start(Class<T> type) {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Clicks an item of the home screen's menu grid. */
    protected static void grid(AccountMain main, int position) {
        ((GridView) main.findViewById(R.id.main_fragment_grid)).performItemClick(null, position, position);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a toast and returns its text. */
    protected static String toast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /** Types the pay password into the auth-code dialog and confirms it. */
    protected static void authCode(String password) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }

    /** Asks the server through the app's AppUtil, which then holds the reply. */
    protected AppUtil ask(String page, String params) {
        AppUtil util = new AppUtil(app);
        assertEquals(true, util.sendRequest(page, params));
        return util;
    }

    /** The server's balances of a user, by "AccNum/WalletNum". */
    protected HashMap<String, String> balances(String user) {
        ArrayList<HashMap<String, String>> wallets = new ArrayList<>();
        ask("QueryAccWallet.aspx", ApiRequests.queryAccWallet(user)).parseWalletList("QueryAccWallet.aspx", wallets);
        HashMap<String, String> balances = new HashMap<>();
        for (HashMap<String, String> wallet : wallets) {
            balances.put(wallet.get("AccNum") + "/" + wallet.get("WalletNum"), wallet.get("MonDBCurr"));
        }
        return balances;
    }
}
