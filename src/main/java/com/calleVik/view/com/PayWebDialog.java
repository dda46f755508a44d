/*
 * Shows a payment page in a WebView inside a dialog and sends every way of leaving it through one
 * close path. onCreate loads the URL, shows a loading view until progress reaches 100, and hands
 * non-web links to installed wallet apps through an intent while saving a report. Page script
 * reaches closePayView through three bridge objects, and the back key calls it too. closePayView
 * records the finish, calls the payment listener and posts the teardown to a Handler that destroys
 * the WebView and dismisses. show and dismiss hide and restore the floating view and toggle the
 * shared isShowPayView flag.
 */
package com.calleVik.view.com;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldano.common.DebugUtils;
import com.soldano.common.GameInfo;
import com.soldano.common.MultiConfigHelper;
import com.soldano.report.ReportData;
import com.rsdk.core.RequestManager;
import com.rsdk.core.floatview.view.FloatViewManager;
import com.rsdk.means.OutilTool;
import com.rsdk.msdk.BaseZHwanCore;
import com.rsdk.msdk.ZSwanCore;
import com.rsdk.msdk.api.LoginInfomayi;
import com.rsdk.msdk.api.listener.TgPlatFormListener;
import com.rsdk.msdk.http.RequestParams;
import com.rsdk.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

import org.apache.http.util.EncodingUtils;

/**支付WEB*/
public class PayWebDialog extends RyComDialog {
	private ImageButton toGame;
	private TextView toService;
	private WebView webView;
	private RelativeLayout header;
	private String purl;
	
	private String pinfo;
	
	/**
	 * The longer constructor replaces this map with the one passed in. The short constructor
	 * leaves it empty, so the gameOrder lookup used for reports yields null.
	 */
	private HashMap<String, String>payInfo=new HashMap<String, String> ();
	private TgPlatFormListener payListener;
	
	private String order="";
	
	LinearLayout zapaywebView_loadingLinear;
	
	Context context;
	
	RequestManager requestManager;
	
	/**
	 * 1 for the alipay branch and 2 for the weixin branch. The caller may pass it, and an
	 * intercepted payment URL sets it again. It picks the label used in reports.
	 */
	private int payFlag=1;
	/**
	 * Exposed to page script as "android"; its methods run on a WebView background thread, not the
	 * UI thread.
	 */
	public class JsAObj{
		private Context con;
		public JsAObj(Context context){
			super();
			this.con=context;
		}
		
		
				@JavascriptInterface
				public void payClose(){
					
				}
		
		@JavascriptInterface
		public void jsToAndroidPayResult(String payMoney){
			
			// The amount text is kept in result before the view closes.
			result=payMoney;
			
			closePayView();
			
			LogUtil.d("调用andorid");
		}
		
		
		 
	}
	
	/**
	 * Leaves payInfo empty and payFlag at 1 unless an intercepted URL changes it.
	 */
	public PayWebDialog(Context context,String purl,String order,String pinfo,TgPlatFormListener payListener) {
		super(context);
		this.context=context;
		this.purl=purl;
		this.order=order;
		
		this.pinfo=pinfo;
		this.payListener=payListener;
	}
	
	public PayWebDialog(Context context,String purl,String order,String pinfo,TgPlatFormListener payListener,HashMap<String, String>payInfo,int payFlag) {
		super(context);
		this.context=context;
		this.purl=purl;
		this.order=order;
		
		this.pinfo=pinfo;
		this.payListener=payListener;
		this.payInfo=payInfo;
		this.payFlag=payFlag;
	}
	
	
	private void showLoadingView() {
		zapaywebView_loadingLinear.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);
	}

	private void showWebView() {
		zapaywebView_loadingLinear.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
	}


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getContext().setTheme(OutilTool.getIdByName("ry_Mdialog", "style", context.getPackageName(), context));
	    setContentView(OutilTool.getIdByName("ry_hxmayi_pay_dialog", "layout", context.getPackageName(), context));
		webView = findViewById(OutilTool.getIdByName("zspaywebView", "id", context.getPackageName(), context));
		zapaywebView_loadingLinear = findViewById(OutilTool.getIdByName("zapaywebView_loadingLinear", "id", context.getPackageName(), context));
		final ProgressBar bar = findViewById(OutilTool.getIdByName("myProgressBar", "id", context.getPackageName(), context));
		
		requestManager=new RequestManager(context);
		
		
        // The WebView stays hidden behind the loading view until onProgressChanged reports 100.
        showLoadingView();
		
		// 设置WebViewChromeClient  
	    webView.setWebChromeClient(new WebChromeClient() {  
	        public void onProgressChanged(WebView view, int progress) {  
	            // At 100 the page swaps in and the bar hides. Below 100 the bar is made visible
	            // again and set to the value, so 40 shows a bar at 40 percent.
	            if (progress == 100) {
	                showWebView();
	    			bar.setVisibility(View.INVISIBLE);  
	            } else {  
	                if (View.INVISIBLE == bar.getVisibility()) {  
	                    bar.setVisibility(View.VISIBLE);  
	                }  
	                bar.setProgress(progress);  
	            } 
	            super.onProgressChanged(view, progress);
	        }  
	          
	        public boolean onJsAlert(WebView view, String url, String message, JsResult result) { 
	        	// Alerts and confirms are answered at once without a dialog, so a confirm in the
	        	// page always receives true.
	        	result.confirm();
				return true; 
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				result.confirm();
				return true;
			}

	    });  
		// 设置WebViewClient
        webView.setWebViewClient(new WebViewClient() {
        	public boolean shouldOverrideUrlLoading(WebView view,String url){
			 try {
				
				 // Web links stay inside the WebView; only other schemes are routed out to apps.
				 if (url.startsWith("http:") || url.startsWith("https:")) {
						return false;
					}
				 
				 // A URL holding neither keyword keeps the earlier flag but is still launched
				 // through the intent below.
				 if (url.contains("weixin")) {
					    payFlag=2;
							LogUtil.d("url="+url);
							if(!checkAppInstalled(context,"com.tencent.mm")){
								   OutilTool.showTost_zs(context, "onPayEvent需要安装微信");
							
								// When the app is missing, returning false after the toast lets
								// the WebView try the non-web URL itself.
								return false;
							} 
						}else if (url.contains("alipay")) {
							payFlag=1;
							if(!checkAppInstalled(context,"com.eg.android.AlipayGphone")){
								OutilTool.showTost_zs(context, "需要安装支付宝");
							
								return false;
							} 
						}
				   Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				   intent.addCategory(Intent.CATEGORY_BROWSABLE);
				   // Clearing the component and selector leaves the system to resolve the target
				   // only from the URL and the browsable category.
				   intent.setComponent(null);
				   intent.setSelector(null);
				   
				   context.startActivity(intent);
				   
				   
				   
				   ReportData.saveReportData(context, payInfo, payFlag==1?"支付宝":"微信h5", payInfo.get("gameOrder"));
				   
				   
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				// If launching fails, for example because no app handles the scheme, true still
				// stops the WebView from loading the URL.
				return true;
			}
			}

			
			public void onPageFinished(WebView view, String url) {
				
				// After each page load, this script binds the page's #cancel element to
				// PAGE.finish, which reaches closePayView through the bridge registered below.
				webView.loadUrl("javascript:function testapi(){PAGE.finish()}$('#cancel').bind('click',function(){testapi()})");
				
				
				}  

        });

		WebSettings webSettings = webView.getSettings();
     // 设置WebView属性,能够执行Javascript脚本  
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLightTouchEnabled(true);
        // 5 × 1024 × 1024 = 5,242,880 bytes.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 5);
        String appCachePath = context.getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        // Together with clearCache(false), which clears only the in-memory cache, this makes pages
        // load from the network each time.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.clearCache(false);
        
        // URLs containing this host fragment get pinfo as a POST body; any other URL is loaded
        // with a GET and pinfo is not sent.
        if(purl.contains("pay.game.example")){
        	webView.postUrl(purl, EncodingUtils.getBytes(pinfo, "BASE64"));
        	
        }else{
        	webView.loadUrl(purl);
        }
        
        
        // Three bridge names are registered: "android", "AndroidFunction" and "PAGE". Each closing
        // method on them ends in closePayView.
        webView.addJavascriptInterface(new JsAObj(context), "android");
        
        webView.addJavascriptInterface(new Object() {  
       	 @JavascriptInterface
			public void back_mtch() {
				closePayView() ;
				LogUtil.d("返回商家");
				
			}
       	 
       	 @JavascriptInterface
			public void backKeydown() {
				closePayView();
				LogUtil.d("返回商家1");
			}
      }, "AndroidFunction");
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void finish() {
            	closePayView();
            }
        },"PAGE");
        
	}
    /**
     * Starts as "0" and is overwritten by jsToAndroidPayResult.
     */
    String result="0";
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	LogUtil.d(">>>>>>>..."+webView.getUrl());
    	
    	// Other keys fall through untouched; back closes the view, and the event is still passed
    	// to super.
    	if(keyCode ==KeyEvent.KEYCODE_BACK){
    		closePayView();
    	}
        
        return super.onKeyDown(keyCode, event);    
    }
	
	
	
	
	
	/**
	 * The back key, the script callbacks and the cancel button all end here. payListener must be
	 * non-null. It always gets code 1 with an empty bundle.
	 */
	public void closePayView() {
		// Records the finish time in milliseconds as a statistics event before the listener is
		// told.
		RequestParams params=new RequestParams();
		params.put("rectime", System.currentTimeMillis());
		DebugUtils.putStatisticsStatus("payfinish", params);
		
		payListener.payCallback(1, new Bundle());
		 
		// Teardown is posted instead of run here because the script bridges call this method off
		// the UI thread. The Handler runs it on the looper of the thread that built the dialog.
		dismissPay(1);
		
		// The pay report goes out only when the config property isReport is "1"; a missing
		// property counts as "0".
		if("1".equals(MultiConfigHelper.getMultiFile(context).getProperty("isReport", "0"))){
			ReportData reportData=new ReportData();
			
			reportData.sendReportPay(context, payInfo, payFlag==1?"支付宝":"微信h5",order);
		}
	}
	
	/**
	 * Scans every installed package and compares names ignoring case; an empty list gives false.
	 */
	public static boolean checkAppInstalled(Context context, String pkgName) {
		
		   PackageManager pm = context.getPackageManager();
		   List<PackageInfo> packageInfos = pm.getInstalledPackages( 0);
		  
		   for(int i=0;i<packageInfos.size();i++){
			   if(packageInfos.get(i).packageName.equalsIgnoreCase(pkgName)){
				   return true;
			   }
		   }
		   return false;
		 }
	
	public void dismissPay(int code) {
		
		dismissPayhandler.sendEmptyMessage(code);
	}
	
	private Handler dismissPayhandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The WebView is destroyed whether or not the dialog is still showing.
			webView.destroy();
			if(isShowing()){
				dismiss();
			}
		}
	};
	@Override
	public void show() {
		super.show();
		// Hides the floating view and marks a pay view as open while this dialog is up; dismiss
		// reverses both.
		ZSwanCore.getInstance().hideFolatcent();
		BaseZHwanCore.isShowPayView=true;
	}
	@Override
	public void dismiss() {
		super.dismiss();
		ZSwanCore.getInstance().showFolatcent();
		BaseZHwanCore.isShowPayView=false;
		// isShowPayView was just cleared, so that term holds here. The float view returns when the
		// platform is "1", or "9" with isSwitch set, and when the float view is enabled and a
		// non-empty uid exists.
		boolean isShow=(GameInfo.getInstance().getPlatform().equals("1") || (BaseZHwanCore.isSwitch && GameInfo.getInstance().getPlatform().equals("9"))) && !BaseZHwanCore.isShowPayView && BaseZHwanCore.isShowFloatView && LoginInfomayi.zhognshangUid!=null && !"".equals(LoginInfomayi.zhognshangUid);
	    if(isShow){
	    	FloatViewManager.getFloatManager(context).showFloatView();
	    }
	}
}
