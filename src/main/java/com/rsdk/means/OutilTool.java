package com.rsdk.means;

import android.content.Context;

import com.rsdk.utils.ToastUtils;

public class OutilTool {
    /** The id of the resource of this name and type ("layout", "id", "style", ...) in packageName, or 0. */
    public static int getIdByName(String name, String type, String packageName, Context context) {
        return context.getResources().getIdentifier(name, type, packageName);
    }

    public static void showTost_zs(Context context, String text) {
        ToastUtils.showToast(context, text);
    }
}
