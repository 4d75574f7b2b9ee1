/*
 * Robolectric gives a SurfaceView no real surface, so this shadow replaces getHolder with a holder
 * backed by a MainActivity.width by MainActivity.height ARGB bitmap. lockCanvas returns a Canvas
 * over that bitmap, and unlockCanvasAndPost does nothing, so whatever the game draws stays in the
 * bitmap for tests to read. The static gone flag makes every holder's lockCanvas return null,
 * which imitates a destroyed surface.
 */
package com.syteren.syteren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric gives a SurfaceView no surface: this shadow's holder draws on a screen-sized
 * Bitmap, which stands for the screen.
 */
@Implements(SurfaceView.class)
public class GameSurfaceShadow extends ShadowSurfaceView {
    /**
     * One Screen per shadowed view, so repeated getHolder calls on a view give the same holder and
     * the same bitmap.
     */
    private final Screen screen = new Screen();

    @Implementation
    protected SurfaceHolder getHolder() {
        return screen;
    }

    public static class Screen implements SurfaceHolder {
        /**
         * The size is read from MainActivity when the Screen is built; later changes to width or
         * height do not resize the bitmap.
         */
        public final Bitmap bitmap = Bitmap.createBitmap(MainActivity.width, MainActivity.height, Bitmap.Config.ARGB_8888);
        /** A destroyed surface: lockCanvas gives no canvas. */
        public static volatile boolean gone;

        @Override public void addCallback(Callback callback) {}
        @Override public void removeCallback(Callback callback) {}
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) {}
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        @Override public Canvas lockCanvas() { return lockCanvas(null); }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (gone) return null;
            Canvas canvas = new Canvas(bitmap);
            // With a dirty rect, drawing is clipped to it; with null, the whole bitmap can be
            // drawn on.
            if (dirty != null) canvas.clipRect(dirty);
            return canvas;
        }

        /**
         * Nothing to post, because the canvas already wrote straight into bitmap.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) {}
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
    }
}
