/*
 * Builds the form-encoded POST bodies that AppUtil.sendRequest sends to the server pages. Every
 * public builder passes its field names and argument values, in a fixed order, to one private
 * helper. The helper joins them as name=value pairs separated by '&'. Only values are URL-encoded
 * as UTF-8, and a null value is sent as an empty value, so callers may pass missing fields without
 * checks.
 */
package com.lanmenix.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Form-encoded request bodies, one builder per server page, named after the page.
 */
public class ApiRequests {

    /**
     * Arguments must come in name, value pairs; names are appended as given, so they must already
     * be form-safe.
     */
    private static String form(String... namesAndValues) {
        StringBuilder body = new StringBuilder();

        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                // Puts the separator before every pair except the first, so there is no leading or
                // trailing '&'.
                if (i > 0) {
                    body.append('&');
                }
                // Example: form("TelPhone", "138 00", "Password", null) gives
                // "TelPhone=138+00&Password=", since URLEncoder turns a space into '+' and null
                // becomes empty.
                String value = namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1];
                body.append(namesAndValues[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this checked exception is
            // only rethrown unchecked.
            throw new IllegalStateException(e);
        }

        // With no arguments the loop never runs and the body is the empty string.
        return body.toString();
    }

    public static String logIn(String telPhone, String password) {
        return form("TelPhone", telPhone, "Password", password);
    }

    public static String queryVersion() {
        // Sends an empty body; the page needs no fields.
        return form();
    }

    public static String queryAccInfo(String telPhone) {
        // The account, photo, auth, wallet, random number, order number, bill, door, event and
        // record queries all send only the phone number, in the same form.
        return form("TelPhone", telPhone);
    }

    public static String queryAccPhoto(String telPhone) {
        return form("TelPhone", telPhone);
    }

    public static String queryAccAuth(String telPhone) {
        return form("TelPhone", telPhone);
    }

    public static String queryAccWallet(String telPhone) {
        return form("TelPhone", telPhone);
    }

    public static String queryOutWallet(String telPhone) {
        return form("TelPhone", telPhone);
    }

    public static String queryInWallet(String telPhone, String accNum, String walletNum) {
        // Names one wallet of one account, besides the phone number.
        return form("TelPhone", telPhone, "AccNum", accNum, "WalletNum", walletNum);
    }

    public static String getRandomNum(String telPhone) {
        return form("TelPhone", telPhone);
    }

    public static String getOrderNum(String telPhone) {
        return form("TelPhone", telPhone);
    }

    public static String getOrderInfo(String orderNum) {
        // The only query keyed by order number rather than by phone number.
        return form("OrderNum", orderNum);
    }

    public static String getKailuInfo(String telPhone) {
        return form("TelPhone", telPhone);
    }

    public static String getDealerInfo(String telPhone, String dealerNum, String termNum, String walletNum) {
        // Dealer, terminal and wallet numbers together pick the payee and the wallet to pay from.
        return form("TelPhone", telPhone, "DealerNum", dealerNum, "TermNum", termNum, "WalletNum", walletNum);
    }

    public static String scanPay(String telPhone, String randomNum, String dealerNum, String authCode, String money) {
        // Pays with a random number rather than an order number; Money is passed as a string and
        // encoded as is.
        return form("TelPhone", telPhone, "RandomNum", randomNum, "DealerNum", dealerNum,
                "AuthCode", authCode, "Money", money);
    }

    public static String scanPayMon(String telPhone, String orderNum, String dealerNum, String termNum,
                                    String walletNum, String authCode, String money) {
        // Order payment: carries both the order number and the dealer, terminal and wallet
        // numbers.
        return form("TelPhone", telPhone, "OrderNum", orderNum, "DealerNum", dealerNum, "TermNum", termNum,
                "WalletNum", walletNum, "AuthCode", authCode, "Money", money);
    }

    public static String accTransfer(String telPhone, String toTelPhone, String randomNum, String authCode,
                                     String money) {
        // Transfer between two phone numbers, carrying the random number, transaction password and
        // amount.
        return form("TelPhone", telPhone, "ToTelPhone", toTelPhone, "RandomNum", randomNum,
                "AuthCode", authCode, "Money", money);
    }

    public static String walletTransfer(String outAccNum, String outWalletNum, String inAccNum,
                                        String inWalletNum, String money, String authCode) {
        // Here AuthCode follows Money, unlike the other payment builders; the server matches
        // fields by name, so only the names must stay the same.
        return form("OutAccNum", outAccNum, "OutWalletNum", outWalletNum, "InAccNum", inAccNum,
                "InWalletNum", inWalletNum, "Money", money, "AuthCode", authCode);
    }

    public static String reportLost(String accNum, String accStatus, String authCode) {
        // Sends the account number with the status to set and the transaction password.
        return form("AccNum", accNum, "AccStatus", accStatus, "AuthCode", authCode);
    }

    public static String qrCodeEventRecord(String telPhone, String eventType, String randomCode,
                                           String toTelPhone, String eventObject) {
        // Records a QR code event; the other phone number and object fields may be null, which
        // sends them empty.
        return form("TelPhone", telPhone, "EventType", eventType, "RandomCode", randomCode,
                "ToTelPhone", toTelPhone, "EventObject", eventObject);
    }

    public static String queryBill(String telPhone) {
        return form("TelPhone", telPhone);
    }

    public static String queryDoorAuth(String telPhone) {
        return form("TelPhone", telPhone);
    }

    public static String getDoorPwd(String telPhone) {
        return form("TelPhone", telPhone);
    }

    public static String queryEvent(String telPhone) {
        return form("TelPhone", telPhone);
    }

    public static String queryOptRecord(String telPhone) {
        return form("TelPhone", telPhone);
    }

    public static String recharge(String telPhone, String money, String authCode) {
        // Top-up sends the amount and the transaction password with the phone number.
        return form("TelPhone", telPhone, "Money", money, "AuthCode", authCode);
    }

    public static String modifyPwd(String telPhone, String pwdType, String oldPwd, String newPwd) {
        // PwdType tells the server which password is changed; both old and new values are
        // URL-encoded like any other value.
        return form("TelPhone", telPhone, "PwdType", pwdType, "OldPwd", oldPwd, "NewPwd", newPwd);
    }
}
