/*
 * Wraps an AlertDialog whose only results are the two button taps passed to ConfirmCallback; the
 * object keeps no reference to the dialog it shows.
 */
package com.lanmenix.popwindow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanmenix.callback.ConfirmCallback;

/**
 * Asks whether to download a new version; shown as soon as it is created. 升级 answers true,
 * 取消 answers false.
 */
public class UpdateDialog {

    public UpdateDialog(Context context, final ConfirmCallback callback, String message) {
        // setCancelable(false) stops back and outside taps from closing the dialog without an
        // answer.
        new AlertDialog.Builder(context)
                .setTitle("版本更新")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Called once per tap; AlertDialog's own button handling then dismisses
                        // the dialog.
                        callback.onConfirm(true);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm(false);
                    }
                })
                .show();
    }
}
