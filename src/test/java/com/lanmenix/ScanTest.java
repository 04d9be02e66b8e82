/*
 * Feeds real QR images into the Scan screen's camera preview and checks every code type: transfer
 * to another user's virtual card, dealer pay with a typed or a fixed amount, attendance and door
 * events, and rejected codes. It also checks a denied camera permission. code encrypts the plain
 * text with CryptoUtil's key for the given customer id and appends the checksum, and feed renders
 * that text as a QR bitmap into preview frames. It then pushes the frames through the camera's
 * preview callback until a condition holds. openScan logs in, opens Scan and records it so that
 * closeScans can pause it after the test.
 */
package com.lanmenix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanmenix.account.AccountMain;
import com.lanmenix.account.Scan;
import com.lanmenix.account.ScanPay;
import com.lanmenix.account.ScanTransfer;
import com.lanmenix.main.MainFragment;
import com.lanmenix.qr.QRCodeEncoder;
import com.lanmenix.success.PaySuccess;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.util.CryptoUtil;
import com.lanmenix.zytk35.common.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Scan: real QR codes from CryptoUtil and QRCodeEncoder fed through the camera. */
public class ScanTest extends AppTestBase {
    /**
     * Every Scan opened in the test, which closeScans pauses afterwards.
     */
    private final ArrayList<Scan> scans = new ArrayList<>();

    @After
    public void closeScans() {
        for (Scan scan : scans) {
            // Pausing through the instrumentation runs each screen's onPause after the test.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(scan);
        }
    }

    /** Type 1: paying the other user's virtual card moves the money and pays the card's order. */
    @Test
    public void transfersToScannedVirtualCard() throws Exception {
        // A fresh random number and order number for LI make the scanned card code match what the
        // server issued.
        String random = ask("GetRandomNum.aspx", ApiRequests.getRandomNum(LI)).getField("GetRandomNum.aspx", "RandomNum");
        String order = ask("GetOrderNum.aspx", ApiRequests.getOrderNum(LI)).getField("GetOrderNum.aspx", "OrderNum");
        ScanTransfer transfer = scan(openScan(), "1,1,2002,1001," + LI + ",90002,李四,2017002," + order + "," + random,
                ScanTransfer.class);
        // shows joins the texts with single spaces, so the line reads as payee fields, then payer
        // fields.
        assertEquals("李四 机械学院 2017002 张三 现金钱包 100.00", shows(transfer, R.id.scan_transfer_acc,
                R.id.scan_transfer_dep, R.id.scan_transfer_per, R.id.wallet_opt_acc, R.id.wallet_opt_wallet, R.id.wallet_opt_balance));
        assertTrue(((ImageView) transfer.findViewById(R.id.scan_transfer_pic)).getDrawable() instanceof BitmapDrawable);
        type(transfer, R.id.wallet_opt_money, "10");
        assertEquals("转账", pay(transfer, R.id.scan_transfer_next).getTitle().toString());
        // Both wallets move by the 10 typed: 100.00 to 90.00 for ZHANG and 80.00 to 90.00 for LI.
        assertEquals("90.00", balances(ZHANG).get("100001/1"));
        assertEquals("90.00", balances(LI).get("200001/1"));
        AppUtil info = ask("GetOrderInfo.aspx", ApiRequests.getOrderInfo(order));
        // The card's order is marked paid (Recflag 1) with the amount 10.00.
        assertEquals("1 10.00", info.getField("GetOrderInfo.aspx", "Recflag") + " " + info.getField("GetOrderInfo.aspx", "MonDealCur"));
    }

    /** Type 2: the dealer's code takes the typed amount from my wallet after the pay password. */
    @Test
    public void paysDealerTypedAmount() throws Exception {
        ScanPay pay = scan(openScan(), "0,2,2002,1001,D001,T01,1", ScanPay.class);
        assertEquals("第一食堂 张三 现金钱包 100.00", shows(pay, R.id.scan_pay_business, R.id.wallet_opt_acc,
                R.id.wallet_opt_wallet, R.id.wallet_opt_balance));
        type(pay, R.id.wallet_opt_money, "12.5");
        assertEquals("交易成功", text(pay(pay, R.id.scan_pay_next), R.id.pay_success_text));
        assertEquals("87.50", balances(ZHANG).get("100001/1"));
    }

    /** Type 3: the code's fixed amount (fen / 100) is locked, paid and shown on PaySuccess. */
    @Test
    public void paysDealerFixedAmount() throws Exception {
        // In this type-3 code, 1250 is in fen, so the form shows 1250 / 100 = 12.5 and disables
        // the field.
        ScanPay pay = scan(openScan(), "0,3,2002,1001,D001,7001,1250,T01,1", ScanPay.class);
        assertEquals("12.5", text(pay, R.id.wallet_opt_money));
        assertFalse(pay.findViewById(R.id.wallet_opt_money).isEnabled());
        assertEquals("金额：12.5 元", text(pay(pay, R.id.scan_pay_next), R.id.pay_success_money));
        assertEquals("87.50", balances(ZHANG).get("100001/1"));
        // Order 7001, named in the code, is marked paid.
        assertEquals("1", ask("GetOrderInfo.aspx", ApiRequests.getOrderInfo("7001")).getField("GetOrderInfo.aspx", "Recflag"));
    }

    /** Types 4 and 5: attendance and door codes are recorded on the server and show their result. */
    @Test
    public void recordsAttendanceAndDoorEvents() throws Exception {
        AccountMain main = login(ZHANG, "111111");
        // Both scans share one logged-in main screen, and the first PaySuccess is closed before
        // the second scan.
        PaySuccess done = scan(openScan(main), "0,4,2002,1001," + LI + ",上课考勤,123456", PaySuccess.class);
        assertEquals("考勤 考勤成功", done.getTitle() + " " + text(done, R.id.pay_success_text));
        done.findViewById(R.id.pay_success_finish).performClick();
        done = scan(openScan(main), "0,5,2002,1001," + LI + ",图书馆东门,654321", PaySuccess.class);
        assertEquals("开门 开门请求已发送", done.getTitle() + " " + text(done, R.id.pay_success_text));
        ArrayList<HashMap<String, String>> events = new ArrayList<>();
        ask("QueryEvent.aspx", ApiRequests.queryEvent(ZHANG)).parseList("QueryEvent.aspx", events);
        // Events come back newest first, so the door event is at index 0.
        assertEquals("5 图书馆东门", events.get(0).get("EventType") + " " + events.get(0).get("EventObject"));
        assertEquals("4 上课考勤", events.get(1).get("EventType") + " " + events.get(1).get("EventObject"));
    }

    /** Rejected codes: bad checksum or wrong key shows 无效二维码, my own card 同账户不可转账; scanning goes on. */
    @Test
    public void rejectsInvalidAndOwnCodesAndKeepsScanning() throws Exception {
        Scan scan = openScan();
        // Appending "1" to a valid code breaks its checksum.
        assertEquals("无效二维码", rejected(scan, code("0,4,2002,1001," + LI + ",上课考勤,1", 1001) + "1"));
        // This code is encrypted with customer id 1002, while valid codes here use 1001.
        assertEquals("无效二维码", rejected(scan, code("0,4,2002,1001," + LI + ",上课考勤,2", 1002)));
        // A virtual card of the logged-in user itself is refused.
        assertEquals("同账户不可转账", rejected(scan, code("1,1,2002,1001," + ZHANG + ",90001,张三,2017001,1,1", 1001)));
        // A valid code after three rejections still opens PaySuccess on the same Scan, so scanning
        // went on.
        scan(scan, "0,4,2002,1001," + LI + ",上课考勤,3", PaySuccess.class);
    }

    /** Scan button without the camera permission: it is requested, and a refusal or an interrupted request shows the 相机权限 dialog. */
    @Test
    public void deniedCameraPermissionShowsDialog() throws Exception {
        AccountMain main = login(ZHANG, "111111");
        main.findViewById(R.id.opt_main_fragment_scan).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        MainFragment home = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("0");
        // The result is delivered straight to the home fragment, tagged "0", because the shadow
        // activity doesn't answer the request.
        home.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("相机权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Resetting the dialog record makes the second check see only a dialog shown afterwards.
        ShadowAlertDialog.reset();
        home.onRequestPermissionsResult(8, new String[0], new int[0]);
        assertEquals("相机权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private Scan openScan() throws Exception {
        return openScan(login(ZHANG, "111111"));
    }

    private Scan openScan(AccountMain main) {
        // With the permission granted first, the scan button opens Scan directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.opt_main_fragment_scan).performClick();
        Scan scan = next(Scan.class);
        scans.add(scan);
        // Calling surfaceCreated by hand starts the camera set-up that a real preview surface
        // would trigger.
        scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.preview_view)).getHolder());
        return scan;
    }

    private static String code(String plain, int customerId) throws Exception {
        // The key takes the customer id and 2002, and the checksum covers the cipher text, in the
        // cipher,checksum form that the virtual card uses.
        String cipher = CryptoUtil.encrypt(CryptoUtil.getKey(customerId, 2002), plain.getBytes("GB2312"));
        return cipher + "," + CryptoUtil.checksum(cipher.getBytes(), cipher.length());
    }

    private <T extends Activity> T scan(Scan scan, String plain, Class<T> type) throws Exception {
        // Frames go in until any activity has started, and next then checks its class.
        feed(scan, code(plain, 1001), () -> shadowOf(app).peekNextStartedActivity() != null);
        return next(type);
    }

    /** Feeds the code until its toast shows and the progress is gone; returns the toast. */
    private String rejected(Scan scan, String text) throws Exception {
        // The toast alone isn't enough, so feeding stops only when the progress dialog is also
        // gone.
        feed(scan, text, () -> ShadowToast.getLatestToast() != null && !ShadowDialog.getLatestDialog().isShowing());
        return toast();
    }

    /** Feeds camera frames holding the QR image (luminance, centred; every other frame turned 90 degrees). */
    private void feed(Scan scan, String text, BooleanSupplier until) throws Exception {
        // The Camera held by Scan's cameraManager fixes the preview size and receives the frames.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "cameraManager"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap qr = new QRCodeEncoder(app, text).encodeAsBitmap();
        // start is the index of the top-left pixel that centres the w×w code. For a 640×480
        // preview and w = 200, it is (480 − 200) / 2 × 640 + (640 − 200) / 2 = 140 × 640 + 220 =
        // 89820.
        int w = qr.getWidth(), start = (size.height - w) / 2 * size.width + (size.width - w) / 2;
        int[] pixels = new int[w * w];
        qr.getPixels(pixels, 0, w, 0, 0, w, w);
        // Each frame holds width × height luminance bytes followed by half as many chroma bytes,
        // the 4:2:0 size.
        byte[][] frames = new byte[2][size.width * size.height * 3 / 2];
        for (byte[] frame : frames) {
            // Chroma 128 means no colour and luminance 255 white, so only the code's dark modules
            // stand out.
            Arrays.fill(frame, (byte) 128);
            Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        }
        for (int i = 0; i < pixels.length; i++) {
            // (byte) pixels[i] keeps the low byte of the ARGB pixel, which for a black-and-white
            // code is 0 or 255 like the luminance around it.
            frames[0][start + i / w * size.width + i % w] = (byte) pixels[i];
            // The pixel at row r = i / w and column c = i % w goes to row w − 1 − c and column r,
            // which turns the code 90 degrees.
            frames[1][start + (w - 1 - i % w) * size.width + i / w] = (byte) pixels[i];
        }
        // n is an array so that the lambda can advance it, and frames alternate 0, 1, 0 and so on.
        int[] n = {0};
        waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frames[n[0]++ % 2]);
            // Each round advances the main looper by 100 ms, so that posted and delayed
            // main-thread work runs before the condition is checked.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return until.getAsBoolean();
        });
    }

    private PaySuccess pay(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // Every payment in this class confirms with pay password 123456.
        authCode("123456");
        return next(PaySuccess.class);
    }

    private static String shows(Activity activity, int... ids) {
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            // A space goes before every text but the first.
            shown.append(shown.length() > 0 ? " " : "").append(text(activity, id));
        }
        return shown.toString();
    }
}
