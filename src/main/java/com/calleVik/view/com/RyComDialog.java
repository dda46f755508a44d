package com.calleVik.view.com;

import android.app.Dialog;
import android.content.Context;

/** The SDK's base for its common dialogs. */
public class RyComDialog extends Dialog {
    public RyComDialog(Context context) {
        super(context);
    }
}
