package com.rsdk.core.floatview.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rsdk.means.ResourceUtil;

/** The SDK's floating button over the game's activity, one manager per app. */
public class FloatViewManager {
    private static FloatViewManager floatManager;
    private final Activity activity;
    private ImageView floatView;

    private FloatViewManager(Activity activity) {
        this.activity = activity;
    }

    public static synchronized FloatViewManager getFloatManager(Context context) {
        if (floatManager == null || floatManager.activity.getApplication() != context.getApplicationContext()) {
            floatManager = new FloatViewManager((Activity) context);
        }
        return floatManager;
    }

    /** The manager made so far, or null before the float view was first asked for. */
    public static synchronized FloatViewManager getFloatManager() {
        return floatManager;
    }

    /** Adds the floating button to the activity's window the first time, and shows it. */
    public void showFloatView() {
        if (floatView == null) {
            floatView = new ImageView(activity);
            floatView.setImageResource(ResourceUtil.getDrawableId(activity, "ry_float_icon"));
            activity.addContentView(floatView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        floatView.setVisibility(View.VISIBLE);
    }

    public void hideFloatView() {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
        }
    }
}
