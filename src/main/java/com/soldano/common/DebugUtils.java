package com.soldano.common;

import com.rsdk.msdk.http.RequestParams;
import com.rsdk.utils.LogUtil;

public class DebugUtils {
    /** Writes a statistics status and its params to the log. */
    public static void putStatisticsStatus(String status, RequestParams params) {
        LogUtil.d("statistics " + status + " " + params);
    }
}
