/*
 * Robolectric tests of PayWebDialog, the pay page dialog. Each test opens it over a fresh activity
 * with a fixed order, post body and pay info. The tests then check how the page loads and shows
 * its progress, how links are kept, handed on or refused by scheme and installed app, that every
 * way out reports code 1 and closes the page, when the float view comes back, and when a pay
 * report is sent. The dialog reads shared static switches (BaseZHwanCore flags, the GameInfo
 * platform, the login uid), and these outlive each test, so setUp resets them.
 */
package com.calleVik.view.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rsdk.core.floatview.view.FloatViewManager;
import com.rsdk.means.ResourceUtil;
import com.rsdk.msdk.BaseZHwanCore;
import com.rsdk.msdk.api.LoginInfomayi;
import com.rsdk.msdk.api.listener.TgPlatFormListener;
import com.soldano.common.GameInfo;
import com.soldano.common.MultiConfigHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayWebDialogTest.PostingShadowWebView.class)
public class PayWebDialogTest {
    /**
     * The dialog posts to this address, while the shop address in otherUrlsAreLoadedWithGet is
     * loaded plainly, so the choice depends on the URL.
     */
    private static final String PAY_URL = "https://pay.game.example/cashier";

    /** Robolectric's WebView does not record postUrl. */
    @Implements(WebView.class)
    public static class PostingShadowWebView extends ShadowWebView {
        /**
         * Arguments of the last postUrl; both stay null when the page was loaded another way.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    /**
     * Codes given to payCallback, in order; each way out must add a single 1.
     */
    private final List<Integer> payCodes = new ArrayList<Integer>();
    private final TgPlatFormListener listener = new TgPlatFormListener() {
        @Override
        public void payCallback(int code, Bundle data) {
            payCodes.add(code);
        }
    };
    private Activity activity;
    private PayWebDialog dialog;
    private WebView webView;

    @Before
    public void setUp() {
        // Reset because the dialog reads these statics and earlier tests change them.
        BaseZHwanCore.isShowPayView = false;
        BaseZHwanCore.isSwitch = false;
        BaseZHwanCore.isShowFloatView = false;
        GameInfo.getInstance().setPlatform("");
        LoginInfomayi.zhognshangUid = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private PostingShadowWebView open(String url) {
        HashMap<String, String> payInfo = new HashMap<String, String>();
        payInfo.put("gameOrder", "G-7");
        payInfo.put("money", "6");
        // The order O-7 and the body "amount=6&order=O-7" go with the page, the saved report is
        // keyed by gameOrder G-7 from payInfo, and the logged pay report carries O-7.
        dialog = new PayWebDialog(activity, url, "O-7", "amount=6&order=O-7", listener, payInfo, 1);
        dialog.show();
        webView = dialog.findViewById(ResourceUtil.getViewId(activity, "zspaywebView"));
        // Shadow.extract gives a PostingShadowWebView because the class's @Config installs that
        // shadow for WebView.
        return Shadow.extract(webView);
    }

    private View view(String name) {
        return dialog.findViewById(ResourceUtil.getViewId(activity, name));
    }

    /**
     * Finds the first ImageView in the content frame, here the one FloatViewManager adds; null
     * until showFloatView has run.
     */
    private View floatView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ImageView) {
                return content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Registers the package with the shadow package manager, so the dialog's installed-app check
     * finds it.
     */
    private static void install(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Reads what ReportData.saveReportData stored under this key, or null.
     */
    private static String savedReport(Context context, String order) {
        return context.getSharedPreferences("ry_report_data", Context.MODE_PRIVATE).getString(order, null);
    }

    /**
     * True when any captured log message contains the text; ShadowLog captures what LogUtil
     * writes.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showPostsThePayPageAndShowsItOnceLoaded() {
        // Shows the float view first, so the test can see the dialog hide it.
        FloatViewManager.getFloatManager(activity).showFloatView();

        PostingShadowWebView web = open(PAY_URL);

        // The body is posted as the bytes of the query string given to the dialog.
        assertEquals(PAY_URL, web.postedUrl);
        assertArrayEquals("amount=6&order=O-7".getBytes(), web.postedData);
        // Opening the pay page hides the float view and sets isShowPayView.
        assertEquals(View.GONE, floatView().getVisibility());
        assertTrue(BaseZHwanCore.isShowPayView);
        // Three JavaScript bridges are registered: "android" as a JsAObj, plus "AndroidFunction"
        // and "PAGE".
        assertTrue(web.getJavascriptInterface("android") instanceof PayWebDialog.JsAObj);
        assertTrue(web.getJavascriptInterface("AndroidFunction") != null && web.getJavascriptInterface("PAGE") != null);

        // Below 100 the loading layout shows, its progress bar at the reported value, and the
        // WebView stays hidden; at 100 they swap.
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, view("zapaywebView_loadingLinear").getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(40, ((ProgressBar) view("myProgressBar")).getProgress());

        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, view("zapaywebView_loadingLinear").getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void otherUrlsAreLoadedWithGet() {
        PostingShadowWebView web = open("https://shop.example/pay?o=7");

        // Loaded plainly, so postUrl is never called.
        assertEquals("https://shop.example/pay?o=7", web.getLastLoadedUrl());
        assertNull(web.postedUrl);
    }

    @Test
    public void aWeixinLinkOpensWeChatAndSavesTheReport() {
        // Installed before opening, so the weixin link counts as handled.
        install(activity, "com.tencent.mm");
        WebViewClient client = open(PAY_URL).getWebViewClient();

        // True means the dialog took the link itself: it starts an ACTION_VIEW intent on it and
        // saves the pay under G-7.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", started.getDataString());
        assertTrue(savedReport(activity, "G-7").contains("\u5fae\u4fe1h5"));
    }

    @Test
    public void linksAreKeptHandedOnOrRefusedBySchemeAndInstalledApp() {
        WebViewClient client = open(PAY_URL).getWebViewClient();

        // http and https links stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://pay.game.example/a"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.game.example/b"));

        // With the app for a pay scheme not installed, the link is refused with a toast and no
        // activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        assertEquals("onPayEvent\u9700\u8981\u5b89\u88c5\u5fae\u4fe1", ShadowToast.getTextOfLatestToast());
        assertFalse(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp?saId=10000007"));
        assertEquals("\u9700\u8981\u5b89\u88c5\u652f\u4ed8\u5b9d", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once that package is installed, the alipays link is handed on and the report saved.
        install(activity, "com.eg.android.AlipayGphone");
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp?saId=10000007"));
        assertTrue(savedReport(activity, "G-7").contains("\u652f\u4ed8\u5b9d"));
        assertEquals("alipays://platformapi/startapp?saId=10000007", shadowOf(activity).getNextStartedActivity().getDataString());

        // Other schemes, such as tel:, are handed on as well.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());

        // The installed-app check ignores case: the upper-case name still matches the installed
        // package.
        assertTrue(PayWebDialog.checkAppInstalled(activity, "COM.EG.ANDROID.ALIPAYGPHONE"));
    }

    @Test
    public void everyWayOutReportsCode1AndClosesThePage() throws Exception {
        // The five ways out: the android bridge's result call, three no-argument bridge methods
        // named as bridge.method, and the back key.
        String[] ways = {"android.jsToAndroidPayResult", "AndroidFunction.back_mtch",
                "AndroidFunction.backKeydown", "PAGE.finish", "back key"};
        for (String way : ways) {
            payCodes.clear();
            ShadowLog.clear();
            // A fresh dialog for each way, since each way closes the one before.
            PostingShadowWebView web = open(PAY_URL);

            if (way.equals("back key")) {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (way.startsWith("android.")) {
                ((PayWebDialog.JsAObj) web.getJavascriptInterface("android")).jsToAndroidPayResult("6.00");
            } else {
                // The bridge name and method name are split apart and the method is called by
                // reflection with no arguments; setAccessible allows the call when the bridge's
                // class is not public.
                String[] parts = way.split("\\.");
                Object bridge = web.getJavascriptInterface(parts[0]);
                java.lang.reflect.Method method = bridge.getClass().getMethod(parts[1]);
                method.setAccessible(true);
                method.invoke(bridge);
            }
            // Runs work posted to the main looper, so the closing steps have finished before the
            // checks.
            shadowOf(Looper.getMainLooper()).idle();

            // Each way must report code 1 once, log "payfinish", destroy the WebView, dismiss the
            // dialog and clear isShowPayView.
            assertEquals(way, List.of(1), payCodes);
            assertTrue(way, logged("payfinish"));
            assertTrue(way, web.wasDestroyCalled());
            assertFalse(way, dialog.isShowing());
            assertFalse(way, BaseZHwanCore.isShowPayView);
        }
    }

    /**
     * Opens and closes a pay page, then tells whether the float view is visible; false when no
     * float view was ever added.
     */
    private boolean floatViewBackAfterClose() {
        open(PAY_URL);
        dialog.closePayView();
        shadowOf(Looper.getMainLooper()).idle();
        return floatView() != null && floatView().getVisibility() == View.VISIBLE;
    }

    @Test
    public void theFloatViewComesBackOnlyForItsPlatformsWhenEnabledAndLoggedIn() {
        // Starts with the float view enabled and a user logged in, then changes one switch per
        // step.
        BaseZHwanCore.isShowFloatView = true;
        LoginInfomayi.zhognshangUid = "u-1";
        GameInfo.getInstance().setPlatform("9");
        // Platform "9" without isSwitch: the float view stays away.
        assertFalse(floatViewBackAfterClose());

        // With isSwitch set, platform "9" brings it back.
        BaseZHwanCore.isSwitch = true;
        assertTrue(floatViewBackAfterClose());

        // Platform "2" keeps it away even with isSwitch set, while platform "1" brings it back.
        GameInfo.getInstance().setPlatform("2");
        assertFalse(floatViewBackAfterClose());

        GameInfo.getInstance().setPlatform("1");
        assertTrue(floatViewBackAfterClose());

        // An empty uid counts as not logged in.
        LoginInfomayi.zhognshangUid = "";
        assertFalse(floatViewBackAfterClose());

        LoginInfomayi.zhognshangUid = "u-1";
        // With the float view disabled it stays away even when everything else allows it.
        BaseZHwanCore.isShowFloatView = false;
        assertFalse(floatViewBackAfterClose());
    }

    @Test
    public void thePayReportIsSentOnlyWhenIsReportIs1() {
        // With isReport unset, closing sends no pay report.
        open(PAY_URL);
        dialog.closePayView();
        assertFalse(logged("sendReportPay"));

        // getMultiFile caches a single Properties object, so a key set on it reaches the dialog;
        // the finally puts "0" back because the cache outlives this test.
        MultiConfigHelper.getMultiFile(activity).setProperty("isReport", "1");
        try {
            open(PAY_URL);
            dialog.closePayView();
            // The logged report carries the pay type and the order O-7.
            assertTrue(logged("sendReportPay payType=\u652f\u4ed8\u5b9d order=O-7"));
        } finally {
            MultiConfigHelper.getMultiFile(activity).setProperty("isReport", "0");
        }
    }
}
