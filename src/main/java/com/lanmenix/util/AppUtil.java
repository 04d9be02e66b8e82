/*
 * Gives each screen one helper for server traffic, stored replies, settings and common dialogs.
 * startRequest runs a callback's request on a shared single worker thread, then reports success or
 * failure on the main thread. Requests usually call sendRequest, which posts a form to the server
 * address and stores a good reply. The screens then read that stored reply back through getField
 * and the parse methods. Dialog, keyboard and title helpers cast the context to Activity, so those
 * need an Activity context.
 */
package com.lanmenix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanmenix.callback.RequestCallback;
import com.lanmenix.listener.AuthCodeListener;
import com.lanmenix.storage.SettingStore;
import com.lanmenix.storage.UserPrefs;
import com.lanmenix.success.PaySuccess;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The screens' helper: server requests and their stored replies, settings, and common dialogs.
 * Each server exchange posts the page's form to the address saved under "Flag"; a reply whose
 * ResultCode is "0" is stored under the page name.
 */
public class AppUtil {

    /**
     * Default error text, shown when no server message is available.
     */
    private static final String NETWORK_ERROR = "网络连接失败，请检查网络或服务地址";
    /**
     * One worker runs the requests in the order they are started.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Static, so copies are shared across all AppUtil instances; every access locks the map
     * itself.
     */
    private static final Map<String, String> SAVED_RESPONSES = new HashMap<String, String>();

    private final Context context;
    /**
     * Used to bring request results from the worker thread back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because sendRequest writes it on the worker thread while showError reads it on the
     * main thread.
     */
    private volatile String errorMessage = NETWORK_ERROR;
    /**
     * Created on first use and then reused, so repeated showProgress calls don't stack dialogs.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so dismissAuthDialog can close the last password dialog from outside its buttons.
     */
    private AlertDialog authDialog;

    public AppUtil(Context context) {
        this.context = context;
    }

    public static int dpToPx(Context context, int dp) {
        // Adds 0.5 before truncating to round to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which becomes 5 rather than 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void log(String message) {
        Log.d("ZYTK35", message);
    }

    /**
     * Requests from all screens share the one worker, so a slow request delays every later one.
     */
    public void startRequest(final RequestCallback callback, final int requestCode) {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                // performRequest runs off the main thread and must not touch views; only its
                // boolean result crosses back.
                final boolean success = callback.performRequest(requestCode);
                // Success and failure callbacks always run on the main thread, so they may update
                // views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onRequestSuccess(requestCode);
                        } else {
                            callback.onRequestFailure(requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * One exchange with the server; true only when the reply's ResultCode is "0".
     */
    public boolean sendRequest(String page, String params) {
        // Resets the message first, so a failure here never shows the text of an earlier request.
        errorMessage = NETWORK_ERROR;

        try {
            // The base address is whatever setting is saved under "Flag"; the page name is
            // appended after a slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(getPreference("Flag") + "/" + page)
                    .openConnection();
            // Waits up to 10 s to connect and 20 s for each read, so a dead server fails the
            // request instead of blocking the worker.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(20 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream output = connection.getOutputStream();
            output.write(params.getBytes("UTF-8"));
            output.close();

            // HttpURLConnection throws here for an HTTP error status, which lands in the catch
            // below as a network failure.
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            input.close();

            // The body is decoded only after it has been read in full, so multi-byte UTF-8
            // characters split across reads decode correctly.
            String reply = body.toString("UTF-8");
            log(page + " = " + reply);
            JSONObject json = new JSONObject(reply);

            // A missing ResultCode reads as "", so replies without one also count as failures.
            if (!json.optString("ResultCode").equals("0")) {
                // Uses the server's ResultMsg when present, so showError shows the server's own
                // reason.
                errorMessage = json.optString("ResultMsg", NETWORK_ERROR);
                return false;
            }

            // Only good replies are stored, so after a failure the previous good reply of the page
            // stays readable.
            new UserPrefs(context, page).setValue(reply);
            return true;
        } catch (Exception e) {
            // Any failure, such as a bad address, timeout or invalid JSON, is only logged and
            // leaves the network error message.
            log(page + ": " + e);
            return false;
        }
    }

    private JSONObject getReply(String page) {
        try {
            // Null when nothing is stored for the page or the stored text isn't a JSON object.
            return new JSONObject(new UserPrefs(context, page).getValue());
        } catch (Exception e) {
            return null;
        }
    }

    private JSONArray getRows(String page) {
        JSONObject reply = getReply(page);
        // No stored reply gives an empty array, but a reply without an array under "Rows" gives
        // null; the callers' loops check for null.
        return reply == null ? new JSONArray() : reply.optJSONArray("Rows");
    }

    /**
     * The object's fields as strings, nested arrays left out.
     */
    private static HashMap<String, String> toMap(JSONObject object) {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = object.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            // Nested arrays are skipped; every other value, JSON null included, is turned into its
            // string form.
            if (!(value instanceof JSONArray)) {
                map.put(key, String.valueOf(value));
            }
        }

        return map;
    }

    /**
     * A top-level field of the stored reply of the page, or null.
     */
    public String getField(String page, String field) {
        JSONObject reply = getReply(page);
        // Non-string values come back as their string form; a missing field, like a missing reply,
        // gives null.
        return reply == null ? null : reply.optString(field, null);
    }

    /**
     * One map per row of the stored reply.
     */
    public void parseList(String page, List<HashMap<String, String>> list) {
        JSONArray rows = getRows(page);

        for (int i = 0; rows != null && i < rows.length(); i++) {
            // Appends to the caller's list, which is not cleared first.
            list.add(toMap(rows.optJSONObject(i)));
        }
    }

    /**
     * For each row, the list of its wallets.
     */
    public void parseGroupedList(String page, List<ArrayList<HashMap<String, String>>> groups) {
        JSONArray rows = getRows(page);

        for (int i = 0; rows != null && i < rows.length(); i++) {
            ArrayList<HashMap<String, String>> wallets = new ArrayList<HashMap<String, String>>();
            // A row without an array under "Wallets" still adds an empty group, so groups stay
            // aligned index by index with the rows.
            JSONArray array = rows.optJSONObject(i).optJSONArray("Wallets");

            for (int j = 0; array != null && j < array.length(); j++) {
                wallets.add(toMap(array.optJSONObject(j)));
            }

            groups.add(wallets);
        }
    }

    /**
     * Every wallet of every row, each with its row's AccNum and AccName.
     */
    public void parseWalletList(String page, List<HashMap<String, String>> list) {
        JSONArray rows = getRows(page);

        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            JSONArray wallets = row.optJSONArray("Wallets");

            for (int j = 0; wallets != null && j < wallets.length(); j++) {
                HashMap<String, String> wallet = toMap(wallets.optJSONObject(j));
                // Copies the owning row's account fields into each wallet map, overwriting any
                // wallet field of the same name.
                wallet.put("AccNum", row.optString("AccNum"));
                wallet.put("AccName", row.optString("AccName"));
                list.add(wallet);
            }
        }
    }

    /**
     * Groups rows by the day (first 10 characters) of their time field, in the order the days
     * first appear: a "Date" map per day in groups, and the day's rows, each with its time of day
     * as "Time", in children.
     */
    public static void groupByDay(List<HashMap<String, String>> rows, String timeField,
                                  List<HashMap<String, String>> groups,
                                  List<ArrayList<HashMap<String, String>>> children) {
        LinkedHashMap<String, ArrayList<HashMap<String, String>>> days =
                new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();

        for (HashMap<String, String> row : rows) {
            String time = row.get(timeField);
            // Each row's time field must be present and at least 10 characters long.
            String day = time.substring(0, 10);
            // A day's group and child list are added together on its first appearance, so
            // groups.get(i) and children.get(i) always describe the same day.
            if (!days.containsKey(day)) {
                HashMap<String, String> group = new HashMap<String, String>();
                group.put("Date", day);
                groups.add(group);
                days.put(day, new ArrayList<HashMap<String, String>>());
                children.add(days.get(day));
            }
            // Example: a time of "ABCDEFGHIJ KLM" puts the row under day "ABCDEFGHIJ" with Time
            // "KLM"; the row map itself is changed.
            row.put("Time", time.substring(10).trim());
            days.get(day).add(row);
        }
    }

    /**
     * Keeps a copy of a reply apart from the stored replies, for getResponse to give back.
     */
    public void saveResponse(String page, String value) {
        // Locked because requests and screens may reach the map from the worker and main threads.
        synchronized (SAVED_RESPONSES) {
            SAVED_RESPONSES.put(page, value);
        }
    }

    public String getResponse(String page) {
        synchronized (SAVED_RESPONSES) {
            return SAVED_RESPONSES.get(page);
        }
    }

    /**
     * The user name saved at login.
     */
    public String getUserId() {
        // Reads through UserPrefs each time rather than from a cached copy.
        return new UserPrefs(context).getUserName();
    }

    public void saveUserName(String userName) {
        new UserPrefs(context).setUserName(userName);
    }

    public String getPreference(String key) {
        // Opens the "setting" preferences on each call; putPreference writes with apply, so a read
        // right after a write in the same process sees the new value.
        return new SettingStore(context).getString(key);
    }

    public void putPreference(String key, String value) {
        new SettingStore(context).putString(key, value);
    }

    /**
     * Shows the photo of the stored QueryAccPhoto.aspx reply; without one the view stays as it is.
     */
    public void loadPhoto(ImageView view) {
        String photo = getField("QueryAccPhoto.aspx", "Photo");

        if (photo != null) {
            // The photo field must be Base64 text.
            byte[] bytes = Base64.decode(photo, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray gives null for bytes that aren't an image, which leaves the view
            // unchanged.
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    public void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the server's message of the last failed request, or the network error.
     */
    public void showError() {
        // The message is per instance, so call it on the same AppUtil that ran the request.
        showToast(errorMessage);
    }

    public void setTitle(String title) {
        ((Activity) context).setTitle(title);
    }

    public void showProgress() {
        if (progressDialog == null) {
            // Indeterminate and cancellable, so the user can close it with Back.
            progressDialog = ProgressDialog.show(context, null, "请稍候...", true, true);
        } else if (!progressDialog.isShowing()) {
            // Re-shows the existing dialog if it was dismissed or cancelled.
            progressDialog.show();
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void hideKeyboard() {
        // With nothing focused there is no window token to hide the keyboard from, so nothing
        // happens.
        View focus = ((Activity) context).getCurrentFocus();

        if (focus != null) {
            InputMethodManager manager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Asks for the transaction password and hands it to the listener.
     */
    public void requestAuthCode(final AuthCodeListener listener) {
        final EditText input = new EditText(context);
        // Numeric keyboard with the digits masked.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        authDialog = new AlertDialog.Builder(context)
                .setTitle("请输入交易密码")
                .setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener gets the text only on confirm, even if empty; cancel just
                        // closes the dialog.
                        listener.onAuthCode(input.getText().toString());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void dismissAuthDialog() {
        if (authDialog != null && authDialog.isShowing()) {
            authDialog.dismiss();
        }
    }

    public void showSuccess(String title) {
        // Example: title "X" shows the text "X成功" under that title.
        showResult(title, title + "成功");
    }

    public void showResult(String title, String text) {
        // No "Flag" extra is set, so the result screen hides its amount line.
        Intent intent = new Intent(context, PaySuccess.class);
        intent.putExtra("Title", title);
        intent.putExtra("Text", text);
        context.startActivity(intent);
    }
}
