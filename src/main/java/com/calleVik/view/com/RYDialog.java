package com.calleVik.view.com;

import android.app.Activity;
import android.app.Dialog;

/** The SDK's base for dialogs shown over the game's activity. */
public class RYDialog extends Dialog {
    public RYDialog(Activity activity) {
        super(activity);
    }
}
