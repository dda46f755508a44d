package com.soldano.report;

import android.content.Context;

import com.rsdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the SDK's pay reports. The ad-report channels behind them are not rebuilt:
 * sendReportPay writes the report to the log through LogUtil.
 */
public class ReportData {
    private static final String PREFS_NAME = "ry_report_data";

    /** Keeps the pay (its type and info) in SharedPreferences under its order. */
    public static void saveReportData(Context context, Map<String, String> payInfo, String payType, String order) {
        JSONObject pay = new JSONObject(payInfo);
        try {
            pay.put("payType", payType);
        } catch (JSONException e) {
            LogUtil.e("saveReportData " + e);
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(order, pay.toString()).apply();
    }

    public void sendReportPay(Context context, Map<String, String> payInfo, String payType, String order) {
        LogUtil.d("sendReportPay payType=" + payType + " order=" + order + " payInfo=" + payInfo);
    }
}
