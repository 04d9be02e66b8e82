/*
 * Covers the login screen's checks on empty and wrong input, a good login and how it is
 * remembered, and the server setting screen's handling of a bare address. It also covers the
 * update prompt's download and install, and a download whose write fails. submit fills both fields
 * and presses login without waiting, so each check reads the next toast or started activity, in
 * the order the presses happened.
 */
package com.lanmenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lanmenix.account.AccountMain;
import com.lanmenix.account.ServerSetting;
import com.lanmenix.storage.SettingStore;
import com.lanmenix.util.AppUtil;
import com.lanmenix.zytk35.common.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LoginTest extends AppTestBase {

    /** Login. */
    @Test
    public void loginChecksInputAndIsRemembered() throws Exception {
        Activity login = launch();
        submit(login, "", "111111");
        assertEquals("请输入用户名", toast());
        submit(login, ZHANG, "");
        assertEquals("请输入密码", toast());
        submit(login, ZHANG, "000000");
        assertEquals("用户名或密码错误", toast());
        // After a good login the login screen finishes, the replies are stored, and a second
        // launch finishes at once and goes straight to the main screen.
        submit(login, ZHANG, "111111");
        next(AccountMain.class);
        assertTrue(login.isFinishing());
        AppUtil util = new AppUtil(app);
        assertEquals(ZHANG, util.getUserId());
        // Both the login reply and the account info reply must have been stored.
        assertEquals("张三6222021234567890",
                util.getField("LogIn.aspx", "AccName") + util.getField("QueryAccInfo.aspx", "BankCard"));
        assertEquals("1", util.getPreference("loginStatus"));
        assertTrue(launch().isFinishing());
        next(AccountMain.class);
    }

    /** Server setting. */
    @Test
    public void serverSettingNormalisesAddress() throws Exception {
        // Flag holds the address that startServer saved.
        String address = new SettingStore(app).getString("Flag");
        Activity login = launch();
        login.findViewById(R.id.account_login_setting).performClick();
        ServerSetting setting = next(ServerSetting.class);
        type(setting, R.id.server_setting_address, "");
        setting.findViewById(R.id.server_setting_confirm).performClick();
        assertEquals("请输入服务地址", toast());
        assertFalse(setting.isFinishing());
        type(setting, R.id.server_setting_address, address.substring(7) + "/");
        setting.findViewById(R.id.server_setting_confirm).performClick();
        assertTrue(setting.isFinishing());
        assertEquals(address, new SettingStore(app).getString("Flag"));
        // Logging in afterwards shows that the normalised address still reaches the server.
        submit(login, ZHANG, "111111");
        next(AccountMain.class);
    }

    /** Update. */
    @Test
    public void updateDownloadsAndInstalls() throws Exception {
        // External storage must read as mounted for the activity to have an external cache
        // directory to download into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity login = launch();
        // The update dialog appears on launch without any click.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("APP有新版本：3.5.19.0101，是否升级？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive",
                install.getAction() + " " + install.getType());
        // The install intent points at the file through a content provider URI rather than a file
        // path.
        assertEquals("content://com.lanmenix.zytk35.common.provider/apk/ZYTK35.apk", install.getData().toString());
        // The cached file must match the served package byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/ZYTK35.apk").toPath()),
                Files.readAllBytes(new File(login.getExternalCacheDir(), "ZYTK35.apk").toPath()));
        assertTrue(login.isFinishing());
    }

    /** A download that can't be written (storage full) installs nothing. */
    @Test
    public void updateWriteFailureInstallsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity login = launch();
        // The download target is linked to /dev/full before the download starts, and every write
        // to it fails with no space left.
        Files.createSymbolicLink(new File(login.getExternalCacheDir(), "ZYTK35.apk").toPath(), Paths.get("/dev/full"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test waits until notification 2 carries the download-error ticker, so the failure
        // has been reported before the checks run.
        waitFor(() -> shadowOf(manager).getNotification(2) != null
                && "下载安装包出错".equals(shadowOf(manager).getNotification(2).tickerText));
        // No install intent is started and the login screen stays open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    private static void submit(Activity login, String user, String password) {
        type(login, R.id.account_login_usr_name, user);
        type(login, R.id.account_login_password, password);
        login.findViewById(R.id.account_login_bt).performClick();
    }
}
