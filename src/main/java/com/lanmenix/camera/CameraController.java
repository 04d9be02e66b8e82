package com.lanmenix.camera;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the back camera, shows its preview on a surface and hands single preview frames on
 * to a handler.
 */
public class CameraController {
    private final Application application;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private Handler frameHandler;
    private int frameWhat;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // One frame per request: the handler is dropped once the frame is sent.
            Handler handler = frameHandler;
            if (handler != null) {
                frameHandler = null;
                handler.obtainMessage(frameWhat, previewWidth, previewHeight, data)
                        .sendToTarget();
            }
        }
    };

    public CameraController(Application application) {
        this.application = application;
    }

    public boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the camera and starts the preview on the holder's surface; throws on failure.
     */
    public void open(SurfaceHolder holder) throws IOException {
        camera = Camera.open();
        camera.setPreviewDisplay(holder);
        // Frames come in the preview size the camera reports (NV21, luminance first).
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        camera.startPreview();
    }

    /**
     * Sends the next preview frame to the handler as a Message: what, arg1 = width,
     * arg2 = height, obj = the frame's byte[] data.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null) {
            frameHandler = handler;
            frameWhat = what;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * The scan frame in screen coordinates: a centred square of 5/8 of the shorter side.
     */
    public Rect getFramingRect() {
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
        int left = (metrics.widthPixels - side) / 2;
        int top = (metrics.heightPixels - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    public void close() {
        if (camera != null) {
            frameHandler = null;
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
