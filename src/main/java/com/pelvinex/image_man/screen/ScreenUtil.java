/*
 * Makes an activity's window full screen: no title bar, the FULLSCREEN window flag, and a decor
 * view whose status and navigation bars are hidden.
 */
package com.pelvinex.image_man.screen;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window helpers for full-screen pages.
 */
public class ScreenUtil {

    // 隐藏标题栏、状态栏和导航栏，需在 setContentView 之前调用
    public static void noBars(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = activity.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With sticky immersive mode, a swipe shows the bars only briefly before they hide again.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
