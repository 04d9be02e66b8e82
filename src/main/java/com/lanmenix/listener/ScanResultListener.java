/*
 * Receives each QR code CaptureHandler decodes, as a zxing Result.
 */
package com.lanmenix.listener;

import com.google.zxing.Result;

public interface ScanResultListener {

    void onScanResult(Result result);
}
