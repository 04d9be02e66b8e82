/*
 * Resolves the launcher from the package manager rather than naming it, so it checks the real
 * start screen. It then logs in with the user and password from system properties, falling back to
 * ZHANG and 111111. It waits for the wallet reply before printing the main screen, and finally
 * checks which user id is stored.
 */
package com.lanmenix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmenix.account.AccountLogin;
import com.lanmenix.account.AccountMain;
import com.lanmenix.util.AppUtil;

import org.junit.Test;

/**
 * The app's start: AccountLogin is the launcher and logs in through its own views. With
 * -Dapp.server (README) this is the start command, and it prints what the screens show.
 */
public class AppStartTest extends AppTestBase {

    @Test
    public void startsAtLoginAndLogsIn() throws Exception {
        Activity login = launch();
        assertEquals(AccountLogin.class, login.getClass());
        print(login);
        AccountMain main = login(System.getProperty("app.user", ZHANG), System.getProperty("app.password", "111111"));
        // The main screen is printed only once a QueryAccWallet reply is stored, so the printout
        // includes the wallet data.
        waitFor(() -> new AppUtil(app).getField("QueryAccWallet.aspx", "ResultCode") != null);
        print(main);
        assertEquals(System.getProperty("app.user", ZHANG), new AppUtil(app).getUserId());
    }

    private static void print(Activity activity) {
        // The title leads the line, and collect appends each visible, non-empty text as " [text]"
        // in depth-first order.
        StringBuilder shown = new StringBuilder(activity.getTitle() + ":");
        collect(activity.getWindow().getDecorView(), shown);
        System.out.println(shown);
    }

    private static void collect(View view, StringBuilder shown) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            shown.append(" [").append(((TextView) view).getText()).append(']');
        }
        // A view that is not a ViewGroup ends the loop at once because the instanceof test fails.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), shown);
        }
    }
}
