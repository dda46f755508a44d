package com.rsdk.msdk;

import com.rsdk.core.floatview.view.FloatViewManager;

/** The SDK's core. */
public class ZSwanCore extends BaseZHwanCore {
    private static final ZSwanCore instance = new ZSwanCore();

    public static ZSwanCore getInstance() {
        return instance;
    }

    /** Hides the float view, if there is one. */
    public void hideFolatcent() {
        FloatViewManager manager = FloatViewManager.getFloatManager();
        if (manager != null) {
            manager.hideFloatView();
        }
    }

    /** Shows the float view again, if there is one and no pay view shows. */
    public void showFolatcent() {
        FloatViewManager manager = FloatViewManager.getFloatManager();
        if (manager != null && !isShowPayView) {
            manager.showFloatView();
        }
    }
}
