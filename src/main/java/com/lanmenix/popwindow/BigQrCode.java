package com.lanmenix.popwindow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Enlarged QR code shown over the whole window. open() lays it over the window's decor view and
 * close() takes it off again; a tap on it closes it. The QR image sits inside the insets given to
 * updateBounds (left, top, right, bottom, in window pixels), scaled to fit and centred.
 */
public class BigQrCode extends FrameLayout {
    private final Activity activity;
    private final ImageView source;
    private final ImageView image;

    public BigQrCode(Activity activity, ImageView qrImage, Rect startRect) {
        super(activity);
        this.activity = activity;
        source = qrImage;
        image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.WHITE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        updateBounds(startRect);
    }

    public boolean isOpen() {
        return getParent() != null;
    }

    public void setQrBitmap(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }

    /**
     * The small code is hidden while the enlarged one is shown, so it seems to grow out of it.
     */
    public void open() {
        if (!isOpen()) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            source.setVisibility(View.INVISIBLE);
        }
    }

    public void close() {
        if (isOpen()) {
            ((ViewGroup) getParent()).removeView(this);
            source.setVisibility(View.VISIBLE);
        }
    }

    public void updateBounds(Rect insets) {
        LayoutParams params = (LayoutParams) image.getLayoutParams();
        params.setMargins(insets.left, insets.top, insets.right, insets.bottom);
        image.setLayoutParams(params);
    }
}
