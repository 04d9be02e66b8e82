/*
 * Shows a payment QR code for the logged-in account and watches for the payment. onCreate reads
 * the account fields and calls generateQrCode. On a background thread, generateQrCode joins those
 * fields with the current order and random numbers, encrypts the text, appends a checksum and
 * hands the bitmap to the main-thread handler. While the activity is started, one timer asks every
 * three minutes for a new random number, and each success rebuilds the code; another timer polls
 * the order status every second, and a received payment opens PaySuccess. Tapping the code
 * animates an enlarged copy out from the small one.
 */
package com.lanmenix.account;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenix.callback.RequestCallback;
import com.lanmenix.popwindow.BigQrCode;
import com.lanmenix.qr.QRCodeEncoder;
import com.lanmenix.success.PaySuccess;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.util.CryptoUtil;
import com.lanmenix.util.FinishNotifier;
import com.lanmenix.zytk35.common.R;

import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class VirtualCard extends FragmentActivity implements
        TypeEvaluator, ValueAnimator.AnimatorUpdateListener, View.OnClickListener, RequestCallback, Observer {
    private ImageView qrImage;
    /**
     * True between onResume and onPause or onStop. Both timer tasks skip their request while it is
     * false, though the timers keep firing until onStop cancels them.
     */
    private boolean visible = true;
    /**
     * QrRefreshTask sets this before asking for a random number, so it does not start a second
     * refresh meanwhile. It is cleared by onRequestFailure and by a successful order-info poll.
     */
    private boolean refreshing = false;
    private Timer refreshTimer, pollTimer;
    private Bitmap qrBitmap;
    private String orderNum, randomNum, cardId, customerId, agentId, perCode, userId;
    private BigQrCode bigQrCode;
    private AppUtil helper;

    /**
     * The handler is created with the activity on the main thread, so handleMessage runs there and
     * may touch views. It receives the bitmap built in generateQrCode, keeps it for showBigQrCode
     * and also updates the enlarged copy when that is open.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            helper.dismissProgress();
            qrBitmap = (Bitmap) msg.obj;
            qrImage.setImageBitmap(qrBitmap);
            if (bigQrCode != null && bigQrCode.isOpen()) {
                bigQrCode.setQrBitmap(qrBitmap);
            }
        }
    };

    private void setMaxBrightness() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        // screenBrightness 1.0 is the top of its 0 to 1 range, and it applies only while this
        // window is shown.
        layoutParams.screenBrightness = 1.0f;
        window.setAttributes(layoutParams);
    }

    /**
     * Reads only the first 8 bytes, so the caller must pass at least 8. In GB2312 a Chinese
     * character is two bytes, both 128 or more, so an odd count means byte 8 is the first half of
     * a character. For example, "A" followed by four Chinese characters is 9 bytes with 7 high
     * ones among the first 8, which gives false.
     */
    private boolean isEvenHighByteCount(byte[] bytes) {
        int highByteCount = 0;

        for (int i = 0; i < 8; i++) {
            if ((bytes[i] & 255) > 127) {
                highByteCount++;
            }
        }

        return highByteCount % 2 == 0;
    }

    private void checkPaymentReceived() {
        String paymentRec = helper.getField("GetOrderInfo.aspx", "Recflag");
        if (paymentRec.equals("1")) {
            // This runs on every one-second poll until the activity stops, so it can be reached
            // more than once. Observable.addObserver skips an observer that is already registered,
            // and update() later finishes this screen.
            FinishNotifier.getInstance().addObserver(this);
            Intent intent = new Intent(this, PaySuccess.class);
            intent.putExtra("Flag", 1);
            startActivity(intent);
        }
    }

    private void showBigQrCode() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        Point start, end;
        int[] qrLocation = new int[2];
        display.getSize(size);

        qrImage.getLocationInWindow(qrLocation);
        start = new Point(qrLocation[0], qrLocation[1]);
        // end.y is the gap from the code's bottom edge to the bottom of the display. For example,
        // a display height of 1920, a top of 600 and a height of 500 give 820.
        end = new Point(qrLocation[0], size.y - qrLocation[1] - qrImage.getHeight());

        // Insets of the small QR code: left, top, left again and the gap below it
        Rect startRect = new Rect(start.x, start.y, start.x, end.y);
        // Final insets: 30dp on both sides, none at top and bottom
        Rect endRect = new Rect(AppUtil.dpToPx(this, 30), 0, AppUtil
                .dpToPx(this, 30), 0);

        // The popup is built on the first tap and reused by later ones; onDestroy closes it.
        if (bigQrCode == null) {
            bigQrCode = new BigQrCode(this, qrImage, startRect);
        }

        bigQrCode.setQrBitmap(qrBitmap);
        bigQrCode.open();
        // The Rect goes from startRect to endRect through evaluate, and each frame reaches
        // bigQrCode.updateBounds in onAnimationUpdate. The popup fades in at the same time, and
        // both run for 500 ms.
        ValueAnimator animator = ValueAnimator.ofObject(this, startRect, endRect);
        animator.addUpdateListener(this);

        ObjectAnimator alpha = ObjectAnimator.ofFloat(bigQrCode, "alpha", 0.0F, 1.0F);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator).with(alpha);
        animatorSet.setDuration(500);
        animatorSet.start();
    }

    private void generateQrCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The order and random numbers are read again on every call, so each
                    // successful random-number request yields a different code.
                    fetchOrderIds();
                    // Integer.parseInt throws on a non-numeric id. The catch below only prints the
                    // trace, so no bitmap is posted and the previous code stays on screen.
                    byte[] terminalReadKey = CryptoUtil.getKey
                            (Integer.parseInt(customerId), Integer.parseInt(agentId));
                    String accName = getTruncatedAccName();
                    String charset = "GB2312";
                    // Ten comma-separated fields in a fixed order, starting with two constant 1s.
                    // The account name is shortened first, to at most 8 GB2312 bytes.
                    String rawQrContent = "1,1," + agentId + "," + customerId + ","
                            + userId + "," + cardId + "," + accName + ","
                            + perCode + "," + orderNum + "," + randomNum;
                    // Both the plaintext and the cipher text use GB2312. A null cipher result ends
                    // the thread without posting a bitmap.
                    String cryptText = CryptoUtil.encrypt
                            (terminalReadKey, rawQrContent.getBytes(charset));
                    if (cryptText == null) {
                        return;
                    }
                    byte[] checksumBytes = cryptText.getBytes(charset);
                    // The checksum covers the GB2312 bytes of the cipher text and is appended
                    // after one more comma.
                    int checksum = CryptoUtil.checksum(checksumBytes, checksumBytes.length);
                    String qrContent = cryptText + "," + checksum;
                    QRCodeEncoder qrEncoder = new QRCodeEncoder(VirtualCard.this, qrContent);
                    Message message = handler.obtainMessage();
                    message.obj = qrEncoder.encodeAsBitmap();
                    message.sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private void fetchOrderIds() {
        orderNum = helper.getField("GetOrderNum.aspx", "OrderNum");
        randomNum = helper.getField("GetRandomNum.aspx", "RandomNum");
    }

    // Longer names are cut to 8 GB2312 bytes, or to 7 when the first 8 bytes hold an odd number of high bytes
    private String getTruncatedAccName() throws UnsupportedEncodingException {
        String accName = helper.getField("LogIn.aspx", "AccName");
        String charset = "GB2312";
        byte[] accNameBytes = accName.getBytes(charset);

        // Names of 8 bytes or fewer are returned unchanged. This length test also meets the 8-byte
        // need of isEvenHighByteCount.
        if (accNameBytes.length > 8) {
            if (isEvenHighByteCount(accNameBytes)) {
                accNameBytes = new byte[8];
                System.arraycopy(accName.getBytes(charset), 0, accNameBytes, 0, 8);
            } else {
                accNameBytes = new byte[7];
                System.arraycopy(accName.getBytes(charset), 0, accNameBytes, 0, 7);
            }
        }

        return new String(accNameBytes, charset);
    }

    /**
     * Interpolates left, top and bottom linearly and copies left into right, the same shape as the
     * inset rects in showBigQrCode. For example, left going from 120 to 90 at fraction 0.5 gives
     * 120 + (int)(-15) = 105; the cast truncates toward zero.
     */
    public Rect interpolateRect(float fraction, Rect startRect, Rect endRect) {
        int x = startRect.left + (int) ((endRect.left - startRect.left) * fraction);
        int y = startRect.top + (int) ((endRect.top - startRect.top) * fraction);
        int bottom = startRect.bottom + (int) ((endRect.bottom - startRect.bottom) * fraction);
        return new Rect(x, y, x, bottom);
    }

    @Override
    public boolean performRequest(int requestCode) {
        String requestData, url;

        switch (requestCode) {
            case 2:
                requestData = ApiRequests.getRandomNum(userId);
                url = "GetRandomNum.aspx";
                break;
            case 1:
                requestData = ApiRequests.getOrderInfo
                        (helper.getField("GetOrderNum.aspx", "OrderNum"));
                url = "GetOrderInfo.aspx";
                break;
            default:
                return false;
        }

        return helper.sendRequest(url, requestData);
    }

    @Override
    public void onRequestSuccess(int requestCode) {
        // A new random number triggers a fresh QR code. An order-info reply is checked for payment
        // and also clears refreshing.
        switch (requestCode) {
            case 2:
                generateQrCode();
                break;
            case 1:
                checkPaymentReceived();
                refreshing = false;
                break;
        }
    }

    @Override
    public void onRequestFailure(int requestCode) {
        // Only a failed random-number request shows an error; a failed order poll is repeated by
        // the timer a second later.
        if (requestCode == 2) {
            helper.showError();
        }

        refreshing = false;
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // ValueAnimator calls this for every frame, with the two Rects passed to
        // ValueAnimator.ofObject in showBigQrCode.
        return interpolateRect(fraction, (Rect) startValue, (Rect) endValue);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        Rect movingRect = (Rect) valueAnimator.getAnimatedValue();
        bigQrCode.updateBounds(movingRect);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the QR image has this listener.
            case R.id.virtual_card_qr:
                showBigQrCode();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMaxBrightness();
        this.setContentView(R.layout.virtual_card);
        helper = new AppUtil(this);
        helper.setTitle(getString(R.string.virtual_card));
        qrImage = (ImageView) this.findViewById(R.id.virtual_card_qr);
        TextView accNameView = (TextView) this.findViewById(R.id.virtual_card_name);
        TextView perCodeView = (TextView) this.findViewById(R.id.virtual_card_per_code);
        accNameView.setText(helper.getField("LogIn.aspx", "AccName"));
        perCodeView.setText(helper.getField("LogIn.aspx", "PerCode"));
        qrImage.setOnClickListener(this);

        userId = helper.getUserId();
        cardId = helper.getField("LogIn.aspx", "CardID");
        customerId = helper.getField("LogIn.aspx", "CustomerID");
        agentId = helper.getField("LogIn.aspx", "AgentID");
        perCode = helper.getField("LogIn.aspx", "PerCode");

        // Must come after the field reads above, because the background thread uses userId,
        // cardId, customerId, agentId and perCode.
        generateQrCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bigQrCode != null) {
            bigQrCode.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshTimer = new Timer();
        // Both timers are made anew on each start, because onStop cancels them and a cancelled
        // Timer cannot schedule again. 180000 ms gives three minutes between code refreshes and
        // 1000 ms gives one second between payment polls.
        refreshTimer.schedule(new QrRefreshTask(), 180000, 180000);
        pollTimer = new Timer();
        pollTimer.schedule(new PaymentPollTask(), 1000, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
        refreshTimer.cancel();
        pollTimer.cancel();
    }

    @Override
    public void update(Observable observable, Object data) {
        // FinishNotifier calls this after checkPaymentReceived has registered the activity; it
        // closes the code screen.
        finish();
    }

    class PaymentPollTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer's own thread and skips the poll while the activity is paused.
            if (visible) {
                helper.startRequest(VirtualCard.this, 1);
            }
        }
    }

    class QrRefreshTask extends TimerTask {
        @Override
        public void run() {
            // The test and the set of refreshing happen here on the timer thread; the request
            // callbacks clear it.
            if (visible && !refreshing) {
                refreshing = true;
                helper.startRequest(VirtualCard.this, 2);
            }
        }
    }
}
