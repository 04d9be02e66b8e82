/*
 * A login screen that also checks for an app update and installs it. onCreate skips straight to
 * AccountMain when the stored loginStatus is "1". Otherwise it shows the form and starts request
 * 6, the version query. Numbered requests drive the flow through serverClient: performRequest maps
 * each id to an endpoint, and onRequestSuccess chains a successful login (2) into the info, wallet
 * and photo queries (5, 3, 4). The main screen opens once the wallet query (3) succeeds. If the
 * server reports a newer version, a confirm dialog's listener streams the package into the
 * external cache on a background task, shows progress in a notification, then launches the
 * installer.
 */
package com.lanmenix.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanmenix.callback.ConfirmCallback;
import com.lanmenix.callback.RequestCallback;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.popwindow.UpdateDialog;
import com.lanmenix.widget.CircleImage;
import com.lanmenix.zytk35.common.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class AccountLogin extends Activity implements DialogInterface.OnKeyListener,View.OnClickListener, RequestCallback {
    private Button loginButton;
    private EditText userNameInput;
    private EditText passwordInput;

    /**
     * Created by the first showLoginProgress call and reused after that; it stays null until the
     * first login attempt.
     */
    private ProgressDialog progressDialog;

    private AppUtil serverClient;
    /**
     * login() captures both values, so performRequest(2) and onRequestSuccess(2) use what was
     * typed when the login started, not the current field text.
     */
    private String userName;
    private String password;

    /**
     * downloadedBytes counts bytes already reported through publishProgress, and pendingBytes
     * counts bytes written since the last report. Only writeChunk on the worker thread changes
     * them, and nothing in this class resets them.
     */
    private int downloadedBytes = 0;
    private int pendingBytes = 0;
    /**
     * Expected package size, read from the FileSize field of the version response. It is the
     * notification's progress maximum and also sets the step between progress reports.
     */
    private long apkFileSize;
    private File apkFile;
    /**
     * Opened in onConfirm, written by writeChunk and closed in onPostExecute.
     */
    private FileOutputStream apkOutput;

    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;

    /**
     * Must run after setContentView and after serverClient is created, because it reads the stored
     * user id from it. The login button's listener is attached by onCreate, not here.
     */
    private void initViews() {

        CircleImage picture = (CircleImage) findViewById(R.id.account_login_picture);
        loginButton = (Button) findViewById(R.id.account_login_bt);
        userNameInput = (EditText) findViewById(R.id.account_login_usr_name);
        passwordInput = (EditText) findViewById(R.id.account_login_password);
        ImageView settingButton = (ImageView) findViewById(R.id.account_login_setting);

        settingButton.setOnClickListener(this);

        // A null id leaves the field empty. An empty id fills nothing visible and keeps the
        // default focus.
        String savedUserName = serverClient.getUserId();
        if (savedUserName != null) {
            userNameInput.setText(savedUserName);

            //等待密码输入
            if (!savedUserName.equals(""))
                passwordInput.requestFocus();
        }

        serverClient.loadPhoto(picture);
    }

    /**
     * An empty user name is checked first, so with both fields empty only the user-name prompt is
     * shown. The two fields are sent later, by performRequest(2).
     */
    private void login() {
        userName = userNameInput.getText().toString();
        password = passwordInput.getText().toString();

        if (!userName.equals("")) {
            if (!password.equals("")) {
                //开始登录
                showLoginProgress();
                serverClient.startRequest(this, 2);
            } else
                serverClient.showToast("请输入密码");
        } else
            serverClient.showToast("请输入用户名");
    }

    private void checkUpdate() {
        String serverVersion = serverClient.getField("QueryVersion.aspx", "Version");

        // Segments compare as numbers: leading zeros aside, the longer digit string is the larger.
        String[] server = serverVersion.split("\\."), current = "3.5.18.0308".split("\\.");
        int newer = 0;
        // The loop stops at the first segment that differs.
        for (int i = 0; newer == 0 && i < Math.min(server.length, current.length); i++) {
            String a = server[i].replaceFirst("^0+", ""), b = current[i].replaceFirst("^0+", "");
            // compareTo is used only on digit strings of equal length, where text order matches
            // numeric order.
            newer = a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
        }
        if (newer == 0)
            newer = server.length - current.length;

        if (newer > 0) {

            // The dialog gets DownloadConfirmListener, whose onConfirm starts the download.
            try {
                new UpdateDialog(AccountLogin.this, new DownloadConfirmListener(),
                        "APP有新版本：" + serverVersion + "，是否升级？");
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores loginStatus "1" so the next onCreate skips the form. finish keeps the login screen
     * off the back stack.
     */
    private void goToMain() {
        serverClient.putPreference("loginStatus", "1");
        startActivity(new Intent(this, AccountMain.class));
        finish();
    }

    /**
     * The order matters: writeChunk and onProgressUpdate read apkOutput, apkFileSize and
     * notificationBuilder, so all three are set before execute. If getApkFile returns null it has
     * already shown a toast, and nothing starts.
     */
    private class DownloadConfirmListener implements ConfirmCallback {
        @Override
        public void onConfirm(boolean isDownload) {
            if (isDownload) {
                apkFile = getApkFile();

                if (apkFile != null) {
                    try {
                        apkFileSize = Long.parseLong(serverClient.getField("QueryVersion.aspx",
                                "FileSize"));
                        apkOutput = new FileOutputStream(apkFile);

                        initNotification();

                        new DownloadTask().execute();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sizes under 1 MiB are shown in K, larger ones in M, each with two decimals. Examples: 512000
     * gives 512000/1024/1024 = 0, so "500.00 K"; 3145728 gives "3.00 M". Because the ".00" pattern
     * prints no leading zero, 512 bytes shows as ".50 K".
     */
    private String formatSize(long size) {
        DecimalFormat df = new DecimalFormat(".00");

        if (size / 1024 / 1024 == 0) {
            return df.format(size / 1024f) + " K";
        } else
            return df.format(size / 1024f / 1024f) + " M";
    }

    /**
     * Starts as a determinate 0-of-100 bar; onProgressUpdate later resets the maximum to the file
     * size. Every notify call uses id 2, so updates replace one entry.
     */
    private void initNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new Notification.Builder(this);

        notificationBuilder.setContentTitle("ZYTK35.apk");
        notificationBuilder.setProgress(100, 0, false);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setTicker("正在下载");
        notificationBuilder.setSmallIcon(R.drawable.close);
        notificationBuilder.setContentIntent(null);
    }

    /**
     * Returns the target file in the app's external cache directory. It returns null, after a
     * toast, when storage is not mounted, the cache directory is unavailable, or the directory
     * cannot be created. The fixed name means each download overwrites the previous file.
     */
    private File getApkFile() {
        String state = Environment.getExternalStorageState();

        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            serverClient.showToast("未安装SD卡，无法下载");
            return null;
        } else {
            File cacheDir = getExternalCacheDir();

            if (cacheDir == null) {
                serverClient.showToast("SD卡读写错误");
                return null;
            } else {
                String cacheDirPath = cacheDir.getPath();

                if (!cacheDir.exists()) {
                    if (!cacheDir.mkdirs()) {
                        serverClient.showToast("下载出错");
                        return null;
                    }
                }

                return new File(cacheDirPath + "/ZYTK35.apk");
            }
        }
    }

    /**
     * doInBackground runs on a worker thread; onProgressUpdate and onPostExecute run on the main
     * thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The download address comes from the FileID field of the version response. If it is
            // null, the task returns false and the failure ticker is shown.
            final String downloadUrl = serverClient.getField("QueryVersion.aspx",
                    "FileID");

            if (downloadUrl != null) {
                try {
                    URL url = new URL(downloadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    InputStream input = conn.getInputStream();
                    int len ;
                    byte[] buffer = new byte[1024];
                    // Reads in 1024-byte chunks until end of stream. Any exception, from the URL,
                    // the connection or a write, ends the task with false.
                    while ((len = input.read(buffer)) != -1) {
                        writeChunk(buffer, len);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // The stream is closed after either branch. On success, that happens after installApk
            // has started the installer.
            if (success) {
                notificationBuilder.setTicker("下载完成");
                notificationManager.notify(2, notificationBuilder.build());

                //安装apk
                installApk();
            } else {
                notificationBuilder.setTicker("下载安装包出错");
                notificationManager.notify(2, notificationBuilder.build());
            }
            try {
                apkOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            notificationBuilder.setContentText(formatSize(values[0]) + "/" +
                    formatSize(apkFileSize));
            // values[0] is the running downloadedBytes total, and the maximum is the expected size
            // narrowed to int.
            notificationBuilder.setProgress((int) apkFileSize, values[0], false);
            notificationManager.notify(2, notificationBuilder.build());
        }

        /**
         * Reports progress about twenty times. It publishes when the unreported bytes reach a
         * twentieth of the size, or when the total reaches the exact size. Example: with a size of
         * 2,000,000 the step is 100,000, so with full 1024-byte reads a report follows every 98
         * chunks (100,352 bytes). The last partial batch is reported by the exact-total test.
         */
        private void writeChunk(byte[] data, int len) throws IOException {
            try {
                apkOutput.write(data, 0, len);
                apkOutput.flush();

                pendingBytes += len;
                if (pendingBytes >= apkFileSize / 20 || pendingBytes + downloadedBytes == apkFileSize) {
                    downloadedBytes += pendingBytes;
                    pendingBytes = 0;
                    publishProgress(downloadedBytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Rethrown so doInBackground returns false.
                throw e;
            }
        }
    }

    /**
     * On API 24 and up, the package is passed as a FileProvider content URI with read permission
     * granted, because file URIs cannot be handed to other apps there. Older versions use a plain
     * file URI.
     */
    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        String type = "application/vnd.android.package-archive";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24
            data = FileProvider.getUriForFile(AccountLogin.this,
                    "com.lanmenix.zytk35.common.provider",
                    apkFile);
            // setFlags replaces all flags, so it must come before the addFlags call below, or the
            // NEW_TASK flag would be lost.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(data, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void showLoginProgress() {
        if (progressDialog == null) {
            // Indeterminate and cancelable. The key listener is attached only when the dialog is
            // first created.
            progressDialog = ProgressDialog.show(this, "登录", "正在登录，请稍候...",
                    true, true);
            progressDialog.setOnKeyListener(this);
        } else if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Any key on the dialog, not only back, dismisses it and consumes the event. The running
     * request is not cancelled.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        dismissProgress();
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * serverClient calls this for each started id to send the matching endpoint and body. Ids 3, 4
     * and 5 use serverClient.getUserId(), and unknown ids return false.
     */
    @Override
    public boolean performRequest(int requestId) {
        switch (requestId) {
            case 2:
                return serverClient.sendRequest("LogIn.aspx",
                        ApiRequests.logIn(userName, password));
            case 3:
                return serverClient.sendRequest("QueryAccWallet.aspx",
                        ApiRequests.queryAccWallet(serverClient.getUserId()));
            case 4:
                return serverClient.sendRequest("QueryAccPhoto.aspx",
                        ApiRequests.queryAccPhoto(serverClient.getUserId()));
            case 5:
                return serverClient.sendRequest("QueryAccInfo.aspx",
                        ApiRequests.queryAccInfo(serverClient.getUserId()));
            case 6:
                return serverClient.sendRequest("QueryVersion.aspx",
                        ApiRequests.queryVersion());
            default:
                return false;
        }
    }

    /**
     * Info (5) and photo (4) replies have no action here. The main screen opens as soon as the
     * wallet reply (3) succeeds, whatever the state of the other two.
     */
    @Override
    public void onRequestSuccess(int requestId) {
        switch (requestId) {
            case 2:
                //保存登录的用户名
                serverClient.saveUserName(userName);
                serverClient.startRequest(this, 5);
                serverClient.startRequest(this, 3);
                serverClient.startRequest(this, 4);
                break;
            case 6:
                //检查更新
                checkUpdate();
                break;
            case 3:
                dismissProgress();
                //进入
                goToMain();
                break;
        }
    }

    /**
     * Version (6) and photo (4) failures are ignored. Login and any other id, such as 3 or 5,
     * close the dialog and show the error.
     */
    @Override
    public void onRequestFailure(int requestId) {
        switch (requestId) {
            case 2:
                serverClient.showError();
                dismissProgress();
                break;
            case 6:
                break;
            case 4:
                break;
            default:
                dismissProgress();
                serverClient.showError();
                break;
        }
    }

    /**
     * Only the settings icon and the login button use this listener, so any other view is the
     * login button.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.account_login_setting)
            startActivity(new Intent(this, ServerSetting.class));
        else
            login();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serverClient = new AppUtil(this);
        String loginStatus = serverClient.getPreference("loginStatus");
        // The return skips the layout and the version query for a session already flagged as
        // logged in.
        if (loginStatus != null && loginStatus.equals("1")) {
            startActivity(new Intent(AccountLogin.this, AccountMain.class));
            finish();
            return;
        }

        setContentView(R.layout.account_login);
        initViews();
        loginButton.setOnClickListener(this);

        // Runs on every visible login screen; the reply reaches checkUpdate through
        // onRequestSuccess(6).
        serverClient.startRequest(this, 6);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
