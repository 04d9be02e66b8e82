package com.lanmenix.listener;

/**
 * Receives the transaction password typed in AppUtil's auth-code dialog.
 */
public interface AuthCodeListener {

    void onAuthCode(String authCode);
}
