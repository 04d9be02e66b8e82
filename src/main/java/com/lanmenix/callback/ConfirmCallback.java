/*
 * Answer callback: UpdateDialog passes true for 升级, false for 取消.
 */
package com.lanmenix.callback;

public interface ConfirmCallback {

    void onConfirm(boolean confirmed);
}
