package com.syteren.syteren;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * A bitmap with a place and a scale: width and height are the scaled size.
 */
public class Sprite {
    public Bitmap bmp;
    public int x, y;
    public int width, height;
    public float scal_x = 1f, scal_y = 1f;

    /** Scales the bitmap to w x h. */
    public void setSize(int w, int h) {
        width = w;
        height = h;
        scal_x = 1f * w / bmp.getWidth();
        scal_y = 1f * h / bmp.getHeight();
    }

    /** Scales the bitmap to width w, keeping its aspect. */
    public void setSizeW(int w) {
        setSize(w, Math.round(1f * w * bmp.getHeight() / bmp.getWidth()));
    }

    public void setScale(float sx, float sy) {
        scal_x = sx;
        scal_y = sy;
        width = Math.round(bmp.getWidth() * sx);
        height = Math.round(bmp.getHeight() * sy);
    }

    /** Recycles the bitmap; a sprite with no bitmap frees nothing. */
    public void free() {
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
    }

    public static Bitmap loadImage(AssetManager am, String name) {
        try (InputStream in = am.open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
