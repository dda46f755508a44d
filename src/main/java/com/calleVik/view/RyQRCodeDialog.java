/*
 * Shows a full-screen, cancelable dialog that runs a live camera QR scanner and offers a button to
 * pick an image from the gallery instead. The dialog registers itself as the scanner's read
 * listener. Each decoded text goes through the static onQRCodeReadSuccess, which throttles
 * deliveries and hands them to one process-wide QRCodeReadListener, and then the dialog closes.
 * Static setters and entry points keep one read listener and one login listener for the whole
 * process, so other code can report a result without holding a dialog instance.
 */
package com.calleVik.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.soldano.common.qrCode.qrcodereaderview.QRCodeReaderView;
import com.rsdk.means.OutilTool;
import com.rsdk.means.ResourceUtil;
import com.rsdk.utils.LogUtil;
import com.rsdk.utils.ToastUtils;
import com.calleVik.view.com.RYDialog;

public class RyQRCodeDialog extends RYDialog implements QRCodeReaderView.OnQRCodeReadListener{

    private QRCodeReaderView qrCodeReaderView;
    private Button albumBtn;

    private Activity mActivity;

    /**
     * Shared by every instance and by direct callers of onQRCodeReadSuccess. Starting at 0 lets
     * the first read through, because the current time is far more than 2000 ms past the epoch.
     */
    private static long lastQrCodeReadTime = 0;
    /**
     * Only one listener is held: each set call replaces the previous one, and the reference
     * outlives any dialog.
     */
    private static QRCodeReadListener mQrCodeReadListener;
    private static QRCodeLoginListener mQrCodeLoginListener;

    public RyQRCodeDialog(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContext().setTheme(OutilTool.getIdByName("ry_style_dialog", "style", getContext().getPackageName(), getContext()));
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(getContext(), ResourceUtil.getLayoutId(getContext(), "ry_qrcode_dialog"), null);
        super.setContentView(view);
        super.setCancelable(true);

        Window dialogWindow = super.getWindow();

        if (null != dialogWindow) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        qrCodeReaderView = findViewById(ResourceUtil.getViewId(getContext(), "qrDecoderView"));
        albumBtn = findViewById(ResourceUtil.getViewId(getContext(), "button1"));

        // Decoded results reach onQRCodeRead on this dialog.
        qrCodeReaderView.setOnQRCodeReadListener(this);

        qrCodeReaderView.setQRDecodingEnabled(true);//启用解码

        // The scanner refocuses every 2000 ms.
        qrCodeReaderView.setAutofocusInterval(2000L);//自动对焦时间间隔

        qrCodeReaderView.setTorchEnabled(true);//手电筒功能

        qrCodeReaderView.setFrontCamera();//前置摄像头

        // This call comes after setFrontCamera, so the back camera is the one selected last.
        qrCodeReaderView.setBackCamera();//后置摄像头

        albumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImageFromAlbum(mActivity);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The camera runs only between onStart and onStop, so it is released whenever the dialog
        // is hidden or dismissed.
        qrCodeReaderView.startCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();
        qrCodeReaderView.stopCamera();
    }

    @Override
    public void show() {
        super.show();
        final Window window = getWindow();
        // The same flag value is set here and in the listener below, so both must be changed
        // together.
        window.getDecorView().setSystemUiVisibility(5646);
        // keep the immersive flags when the system UI visibility changes
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                window.getDecorView().setSystemUiVisibility(5646);
            }
        });
    }

    @Override
    public void onQRCodeRead(String content, PointF[] points) {
        LogUtil.e("QRCode", content);
        RyQRCodeDialog.onQRCodeReadSuccess(content, points);
        // The dialog dismisses even when the throttle in onQRCodeReadSuccess drops the result.
        dismiss();
    }

    private void selectImageFromAlbum(Activity activity) {
        try {
            // Without the permission, only the request (code 1004) is made and the picker is not
            // opened, so the user must tap again once it is granted.
            if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1004);
            } else {
                Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The picker is started on the host activity, so the picked image comes back in
                // that activity's onActivityResult with request code 10011, not in this dialog.
                activity.startActivityForResult(albumIntent, 10011);
            }
        } catch (Exception e) {
            ToastUtils.showToast(activity, "\u6ca1\u6709\u83b7\u53d6\u56fe\u7247\u7684\u6743\u9650");
            e.printStackTrace();
        }
    }

    public static void setQRCodeReadListener(QRCodeReadListener listener) {
        LogUtil.d("addQRCodeReadListener add");
        mQrCodeReadListener = listener;
    }

    public static void onQRCodeReadSuccess(String result, PointF[] points) {
        long currentTime = System.currentTimeMillis();
        // Drops results that arrive less than 2000 ms after the last delivered one. With a
        // delivery at 10,000 ms, a call at 11,500 (gap 1,500) returns here, while one at 12,100
        // (gap 2,100) goes through and becomes the new reference time.
        if (currentTime - lastQrCodeReadTime < 2000L) {
            return;
        }
        lastQrCodeReadTime = currentTime;
        LogUtil.d("onQRCodeReadSuccess " + result);
        // With no listener registered, the result is only logged and dropped, but the timestamp is
        // still updated.
        if (null != mQrCodeReadListener) {
            mQrCodeReadListener.onQRCodeRead(result, points);
        }
    }

    public static void setQRCodeLoginListener(QRCodeLoginListener listener) {
        LogUtil.d("setQRCodeLoginListener set");
        mQrCodeLoginListener = listener;
    }

    /**
     * Unlike onQRCodeReadSuccess, this is not throttled; it only forwards to the login listener if
     * one is set.
     */
    public static void onQRCodeLoginSuccess(String result) {
        LogUtil.d("onQRCodeLoginSuccess size=" + result);
        if (null != mQrCodeLoginListener) {
            mQrCodeLoginListener.onQRCodeLoginReturn(result);
        }
    }

    public interface QRCodeReadListener {
        void onQRCodeRead(String result, PointF[] points);
    }

    public interface QRCodeLoginListener {
        void onQRCodeLoginReturn(String result);
    }
}
