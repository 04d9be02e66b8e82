package com.lanmenix.qr;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.klcxkj.mylibrary.R;
import com.lanmenix.camera.CameraController;
import com.lanmenix.listener.ScanResultListener;

import java.util.EnumMap;
import java.util.Map;

/**
 * Drives scanning on the main thread: asks the camera for one frame at a time, decodes it on a
 * decode thread and reports a found QR code to the listener. After a result it waits for
 * restart_preview before scanning again.
 */
public class CaptureHandler extends Handler {
    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final CameraController cameraController;
    private final ScanResultListener listener;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
            DecodeHintType.class);
    private State state;

    public CaptureHandler(CameraController cameraController, ScanResultListener listener) {
        super(Looper.getMainLooper());
        this.cameraController = cameraController;
        this.listener = listener;
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        // Start scanning at once.
        state = State.SUCCESS;
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
        case R.id.restart_preview:
            restartPreviewAndDecode();
            break;
        case R.id.decode_succeeded:
            state = State.SUCCESS;
            listener.onScanResult((Result) message.obj);
            break;
        case R.id.decode_failed:
            // Nothing found: try the next frame.
            if (state == State.PREVIEW) {
                cameraController.requestPreviewFrame(decodeHandler, R.id.decode);
            }
            break;
        }
    }

    /**
     * Stops scanning: no more frames or results, and the decode thread ends.
     */
    public void quitSynchronously() {
        state = State.DONE;
        // A frame still on its way goes nowhere.
        cameraController.requestPreviewFrame(null, 0);
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(R.id.restart_preview);
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraController.requestPreviewFrame(decodeHandler, R.id.decode);
        }
    }

    /**
     * Runs on the decode thread: the whole frame's luminance plane.
     */
    private void decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            obtainMessage(R.id.decode_succeeded, result).sendToTarget();
        } catch (ReaderException e) {
            sendEmptyMessage(R.id.decode_failed);
        } finally {
            reader.reset();
        }
    }
}
