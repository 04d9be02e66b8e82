/*
 * Draws a translucent overlay over the camera preview with a clear square and a border around it.
 * The square comes from the camera controller's framing rectangle when a controller is set and
 * returns one. Otherwise a centred square is used. setCameraManager triggers a redraw with the
 * controller's frame. close drops the controller, so later draws use the fallback square.
 */
package com.lanmenix.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lanmenix.camera.CameraController;

/**
 * Lies over the camera preview: darkens everything outside the scan frame and draws the
 * frame's border.
 */
public class ViewfinderView extends View {
    /**
     * Translucent black for the area outside the frame.
     */
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFF4CAF50;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraController cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraController cameraManager) {
        this.cameraManager = cameraManager;
        // Redraws at once so the overlay follows the controller's frame.
        invalidate();
    }

    public void close() {
        cameraManager = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        Rect frame = cameraManager != null ? cameraManager.getFramingRect() : null;
        if (frame == null) {
            // Fallback square of 5/8 of the smaller side, centred: for 1080 by 1920 the side is
            // 675, left (1080 - 675) / 2 = 202 and top (1920 - 675) / 2 = 622.
            int side = Math.min(width, height) * 5 / 8;
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            frame = new Rect(left, top, left + side, top + side);
        }

        // Mask outside the frame
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Four non-overlapping bands: full-width strips above and below the frame, and side strips
        // only between its top and bottom, so no area is darkened twice and the inside stays
        // clear.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // Frame border
        paint.setStyle(Paint.Style.STROKE);
        // Scales the border to 2 dp, so it looks equally thick at any screen density.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, paint);
    }
}
