/*
 * Looks up resource ids by name and type in the context's own package through
 * OutilTool.getIdByName; Android's getIdentifier returns 0 when no such resource exists.
 */
package com.rsdk.means;

import android.content.Context;

/** Resource ids by name, in the context's package. */
public class ResourceUtil {
    public static int getLayoutId(Context context, String name) {
        return OutilTool.getIdByName(name, "layout", context.getPackageName(), context);
    }

    public static int getViewId(Context context, String name) {
        return OutilTool.getIdByName(name, "id", context.getPackageName(), context);
    }

    public static int getDrawableId(Context context, String name) {
        return OutilTool.getIdByName(name, "drawable", context.getPackageName(), context);
    }
}
