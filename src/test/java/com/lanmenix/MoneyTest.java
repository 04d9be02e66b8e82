/*
 * Runs money flows end to end against the server's balances. One is a transfer between LI's own
 * wallets with a wrong and then a right pay password, and another reports one card lost and
 * unlocks another. The last shows a virtual card's QR code, which is decoded, checksum-checked and
 * decrypted before LI pays it. done confirms a PaySuccess screen, closes it and returns its amount
 * line. cards reads the first two rows of the report-lost list as one string.
 */
package com.lanmenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.*;

import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanmenix.account.*;
import com.lanmenix.popwindow.BigQrCode;
import com.lanmenix.success.PaySuccess;
import com.lanmenix.util.*;
import com.lanmenix.zytk35.common.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.*;

public class MoneyTest extends AppTestBase {

    /** Wallet transfer. */
    @Test
    public void walletTransferMovesMoney() throws Exception {
        grid(login(LI, "222222"), 1);
        WalletTransfer transfer = next(WalletTransfer.class);
        // The source side starts on the cash wallet with 80.00, and the target on a wallet with
        // 30.00.
        assertEquals("现金钱包80.00", text(transfer, R.id.wallet_opt_wallet) + text(transfer, R.id.wallet_opt_balance));
        assertEquals("现金钱包30.00", text(transfer, R.id.wallet_transfer_wallet) + text(transfer, R.id.wallet_transfer_money));
        transfer.findViewById(R.id.wallet_transfer_in).performClick();
        WalletList pick = next(WalletList.class);
        ((ExpandableListView) pick.findViewById(R.id.wallet_list_view)).performItemClick(null, 2, 0);
        // The picked wallet comes back by hand-delivered result and replaces the target with the
        // 10.00 wallet.
        shadowOf(transfer).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals("补助钱包10.00", text(transfer, R.id.wallet_transfer_wallet) + text(transfer, R.id.wallet_transfer_money));
        type(transfer, R.id.wallet_opt_money, "12.5");
        transfer.findViewById(R.id.wallet_transfer_next).performClick();
        authCode("111111");
        // A wrong pay password leaves the transfer screen open, so clicking next again retries.
        assertEquals("交易密码错误", toast());
        transfer.findViewById(R.id.wallet_transfer_next).performClick();
        authCode("654321");
        done("转账成功");
        assertTrue(transfer.isFinishing());
        // 12.50 moved from 200001/1 (80.00 to 67.50) into 200002/2 (10.00 to 22.50), and 200002/1
        // keeps 30.00. TreeMap sorts the keys so that the string is stable.
        assertEquals("{200001/1=67.50, 200002/1=30.00, 200002/2=22.50}", new TreeMap<>(balances(LI)).toString());
    }

    /** Report lost and unlock. */
    @Test
    public void reportLostAndUnlock() throws Exception {
        grid(login(ZHANG, "111111"), 3);
        ActivityController<ReportLost> screen = start(ReportLost.class);
        ListView list = screen.get().findViewById(R.id.report_lost_list);
        // Each row gives four texts: name, card, state and action. The first card is valid and
        // offers 挂失, while the second is lost and offers 解挂.
        assertEquals("张三主卡有效挂失张三副卡挂失解挂", cards(list));
        list.performItemClick(null, 0, 0);
        authCode("123456");
        done("挂失成功");
        // The list is read again only after pause and resume, so the new states show only then.
        screen.pause().resume();
        assertEquals("张三主卡挂失解挂张三副卡挂失解挂", cards(list));
        list.performItemClick(null, 1, 1);
        authCode("123456");
        done("解挂成功");
        screen.pause().resume();
        assertEquals("张三主卡挂失解挂张三副卡有效挂失", cards(list));
    }

    /** Virtual card. */
    @Test
    public void virtualCardShowsCodeAndClosesWhenPaid() throws Exception {
        login(ZHANG, "111111").findViewById(R.id.main_fragment_qr).performClick();
        ActivityController<VirtualCard> screen = start(VirtualCard.class);
        VirtualCard card = screen.get();
        ImageView qr = card.findViewById(R.id.virtual_card_qr);
        waitFor(() -> qr.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int size = bitmap.getWidth();
        int[] pixels = new int[size * size];
        bitmap.getPixels(pixels, 0, size, 0, 0, size, size);
        // PURE_BARCODE lets the reader take the bitmap as just the code, with no search for it in
        // a larger image.
        String[] code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                size, size, pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText().split(",");
        // The code's text is the cipher text, then a comma, then a checksum over the cipher's
        // bytes.
        assertEquals(CryptoUtil.checksum(code[0].getBytes(), code[0].length()), Integer.parseInt(code[1]));
        AppUtil util = new AppUtil(app);
        String random = util.getField("GetRandomNum.aspx", "RandomNum");
        // Decrypted with the key for 1001 and 2002 and read as GB2312, the plain text carries the
        // user and card fields, the fetched order number and the random number.
        assertEquals("1,1,2002,1001," + ZHANG + ",90001,张三,2017001," + util.getField("GetOrderNum.aspx", "OrderNum")
                + "," + random, new String(CryptoUtil.decrypt(CryptoUtil.getKey(1001, 2002), code[0]), "GB2312"));
        qr.performClick();
        ViewGroup decor = (ViewGroup) card.getWindow().getDecorView();
        // Clicking the code adds the enlarged code view as the last child of the decor.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof BigQrCode);
        // Cycling the screen through stop and restart before the payment checks that it still
        // notices the payment afterwards.
        screen.pause().stop().restart().resume();
        // LI pays 5 to ZHANG using the card's random number, as a scanning user would.
        ask("AccTransfer.aspx", ApiRequests.accTransfer(LI, ZHANG, random, "654321", "5"));
        // The card screen sees the payment, shows PaySuccess with 5.00 and finishes itself.
        assertEquals("金额：5.00 元", done("付款成功"));
        assertTrue(card.isFinishing());
        screen.pause().stop();
    }

    private String done(String text) {
        PaySuccess success = next(PaySuccess.class);
        assertEquals(text, text(success, R.id.pay_success_text));
        success.findViewById(R.id.pay_success_finish).performClick();
        return text(success, R.id.pay_success_money);
    }

    private static String cards(ListView list) {
        // Reading starts once the list count is 3. Then i / 4 picks row 0 or 1 and i % 4 picks the
        // text, giving eight texts in all.
        waitFor(() -> list.getCount() == 3);
        String shown = "";
        for (int i = 0; i < 8; i++) {
            shown += ((TextView) ((ViewGroup) list.getAdapter().getView(i / 4, null, list)).getChildAt(i % 4)).getText();
        }
        return shown;
    }
}
