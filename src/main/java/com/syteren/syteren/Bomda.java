package com.syteren.syteren;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Stand-in for the game's ad glue: no ad network can be had here. The banner is a blank view of
 * the standard 320 x 50 dp banner size at the top right, and the full-screen ad is only a flag
 * that loadFullScreen sets and showFullScreen uses up.
 */
public class Bomda {
    public static View adView;
    public static RelativeLayout.LayoutParams adParams;
    public static int banner_width, banner_height;
    private boolean full_screen_loaded;
    public boolean paused;

    public Bomda(Activity activity, boolean with_banner, DisplayMetrics dm) {
        if (with_banner) {
            banner_width = Math.round(320 * dm.density);
            banner_height = Math.round(50 * dm.density);
            adView = new View(activity);
            adView.setVisibility(View.GONE);
            adParams = new RelativeLayout.LayoutParams(banner_width, banner_height);
            adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            adView = null;
            adParams = null;
            banner_width = 0;
            banner_height = 0;
        }
    }

    public void loadFullScreen() {
        full_screen_loaded = true;
    }

    public boolean isFullScreenLoaded() {
        return full_screen_loaded;
    }

    public void showFullScreen() {
        full_screen_loaded = false;
    }

    private final Runnable show_banner = new Runnable() {
        public void run() {
            if (adView != null) adView.setVisibility(View.VISIBLE);
        }
    };
    private final Runnable hide_banner = new Runnable() {
        public void run() {
            if (adView != null) adView.setVisibility(View.GONE);
        }
    };

    /** Called from the draw thread, so the view is changed on the UI thread. */
    public void showBanner() {
        if (adView != null) adView.post(show_banner);
    }

    public void hideBanner() {
        if (adView != null) adView.post(hide_banner);
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void onDestroy() {
        adView = null;
        adParams = null;
    }
}
