/*
 * Runs a camera preview on this SurfaceView and decodes each preview frame with zxing's
 * QRCodeReader, handing found text and points to a listener. The preview needs both an open camera
 * from startCamera and a created surface, so whichever comes second starts it; surfaceDestroyed or
 * stopCamera stops it. previewSize also serves as the previewing flag: startPreview sets it,
 * stopPreview clears it, and the autofocus loop, the frame decoder and surfaceCreated check it.
 * Autofocus repeats through the view's message queue when an interval is set.
 */
package com.soldano.common.qrCode.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rsdk.utils.LogUtil;

import java.io.IOException;

/**
 * 二维码扫描控件：相机预览在此 SurfaceView 上，预览帧用 zxing 解码。
 *
 * <p>The camera runs between startCamera and stopCamera; it previews once the surface exists.
 */
public class QRCodeReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    /**
     * One reader is reused for every frame and reset after each decode, so no state from one frame
     * carries into the next.
     */
    private final QRCodeReader qrCodeReader = new QRCodeReader();
    private OnQRCodeReadListener onQRCodeReadListener;
    /**
     * Turning this off keeps the preview running but makes onPreviewFrame drop every frame.
     */
    private boolean qrDecodingEnabled = true;
    private boolean torchEnabled;
    /**
     * The default 0 means autofocus is asked for once per preview start and not repeated.
     */
    private long autofocusInterval;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Set between surfaceCreated and surfaceDestroyed, so startCamera knows whether it can start
     * the preview at once.
     */
    private boolean surfaceReady;

    /** Asks for autofocus, then again after each interval while the preview runs. */
    private final Runnable autofocusTask = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once stopPreview has cleared previewSize; stopPreview also removes a
            // pending run.
            if (camera == null || previewSize == null) {
                return;
            }
            camera.autoFocus(null);
            if (autofocusInterval > 0) {
                postDelayed(this, autofocusInterval);
            }
        }
    };

    public QRCodeReaderView(Context context) {
        this(context, null);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        onQRCodeReadListener = listener;
    }

    public void setQRDecodingEnabled(boolean enabled) {
        qrDecodingEnabled = enabled;
    }

    public void setAutofocusInterval(long intervalMs) {
        autofocusInterval = intervalMs;
    }

    public void setTorchEnabled(boolean enabled) {
        torchEnabled = enabled;
        // With no open camera the setting is only stored; startCamera applies it when the camera
        // opens.
        if (camera != null) {
            applyTorch();
        }
    }

    public void setFrontCamera() {
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public void setBackCamera() {
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /** Opens the camera of the chosen facing; does nothing when it is open or missing. */
    public void startCamera() {
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera whose facing matches: with a front camera at id 0 and a back
        // camera at id 1, the default back facing opens id 1; camera == null ends the loop after a
        // successful open.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == cameraFacing) {
                try {
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    LogUtil.e("QRCodeReaderView", "camera " + id + " not opened: " + e);
                    return;
                }
            }
        }
        if (camera == null) {
            LogUtil.e("QRCodeReaderView", "no camera facing " + cameraFacing);
            return;
        }
        // Torch is set on the fresh camera before the preview starts.
        applyTorch();
        // Without a surface the preview waits for surfaceCreated.
        if (surfaceReady) {
            startPreview();
        }
    }

    public void stopCamera() {
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void applyTorch() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(torchEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            LogUtil.e("QRCodeReaderView", "no torch: " + e);
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            LogUtil.e("QRCodeReaderView", "no preview: " + e);
            return;
        }
        // Read before frames are requested, so onPreviewFrame has the frame size from the first
        // frame on.
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        camera.startPreview();
        // Asks for the first autofocus at once; the task reposts itself only for a positive
        // interval.
        autofocusTask.run();
    }

    private void stopPreview() {
        // Removed first so a queued autofocus does not run after the preview stops.
        removeCallbacks(autofocusTask);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            // Clearing it marks the preview stopped for surfaceCreated, the autofocus task and
            // onPreviewFrame.
            previewSize = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // The previewSize check keeps a second startPreview from running on a preview that already
        // runs.
        if (camera != null && previewSize == null) {
            startPreview();
        }
    }

    /**
     * Size changes are ignored; frames keep the size read in startPreview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open, so a later surfaceCreated restarts the preview on it.
        surfaceReady = false;
        stopPreview();
    }

    /** Decodes each NV21 preview frame; a QR code found goes to the listener with its points. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are dropped when decoding is off, nobody listens, or the preview has stopped.
        if (!qrDecodingEnabled || onQRCodeReadListener == null || previewSize == null) {
            return;
        }
        int width = previewSize.width;
        int height = previewSize.height;
        // An NV21 frame starts with its width*height luminance bytes, so the whole frame is used
        // as the crop, unreversed.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result;
        try {
            // zxing's ReaderException covers both no code found and a code failing its checks;
            // either way the frame is skipped.
            result = qrCodeReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // no QR code in this frame
        } finally {
            qrCodeReader.reset();
        }
        ResultPoint[] resultPoints = result.getResultPoints();
        // The points are copied straight from zxing, so they are in preview-frame pixels, not view
        // coordinates.
        PointF[] points = new PointF[resultPoints.length];
        for (int i = 0; i < resultPoints.length; i++) {
            points[i] = new PointF(resultPoints[i].getX(), resultPoints[i].getY());
        }
        onQRCodeReadListener.onQRCodeRead(result.getText(), points);
    }
}
