/*
 * Robolectric tests of RyQRCodeDialog, the QR scanner dialog. Each test shows it over a fresh
 * activity with a front camera at id 0 and a back camera at id 1, fires the reader's surface
 * callbacks by hand, then drives preview frames, album clicks and the dialog's static entry
 * points. Frames are NV21 bytes holding a code drawn with zxing's QRCodeWriter, so the reader's
 * decoding runs for real. RyQRCodeDialog keeps its last read time and listeners in static fields,
 * which outlive each test instance, so setUp resets them.
 */
package com.calleVik.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rsdk.means.ResourceUtil;
import com.soldano.common.qrCode.qrcodereaderview.QRCodeReaderView;
import com.soldano.common.qrCode.qrcodereaderview.ViewfinderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RyQRCodeDialogTest {
    private static final int WIDTH = 640, HEIGHT = 480; // Robolectric's default preview size

    /**
     * Each text and point array the dialog's read listener gets, in order.
     */
    private final List<String> read = new ArrayList<String>();
    private final List<PointF[]> readPoints = new ArrayList<PointF[]>();
    private Activity activity;

    /**
     * Makes every startActivityForResult throw ActivityNotFoundException, as when no installed app
     * handles the intent.
     */
    public static class NoPickerActivity extends Activity {
        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            throw new ActivityNotFoundException();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps camera infos in static state, so they are cleared before adding; the
        // back camera sits at id 1 so a test can tell the facing chosen from the first id tried.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Zeroing the last read time puts the first code of each test far past the 2000 ms gap.
        ReflectionHelpers.setStaticField(RyQRCodeDialog.class, "lastQrCodeReadTime", 0L);
        RyQRCodeDialog.setQRCodeReadListener(new RyQRCodeDialog.QRCodeReadListener() {
            @Override
            public void onQRCodeRead(String result, PointF[] points) {
                read.add(result);
                readPoints.add(points);
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private RyQRCodeDialog dialog;
    private QRCodeReaderView reader;

    /** Shows the scanner and creates its surface, as the window would. */
    private Camera openScanner() {
        dialog = new RyQRCodeDialog(activity);
        dialog.show();
        reader = dialog.findViewById(ResourceUtil.getViewId(activity, "qrDecoderView"));
        // The fake holder never creates a surface by itself, so surfaceCreated is sent to every
        // registered callback, the reader's included, which starts the preview.
        for (SurfaceHolder.Callback callback : shadowOf(reader).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(reader.getHolder());
        }
        // The reader's private camera, read by reflection so the tests can drive its shadow.
        return ReflectionHelpers.getField(reader, "camera");
    }

    /** An NV21 frame of the preview size, white, holding the QR code of text (or none for null). */
    private static byte[] frame(String text) throws Exception {
        // NV21 takes 1.5 bytes per pixel: 640*480 = 307200 luminance bytes, then 153600 chroma
        // bytes, 460800 in all.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        // Luminance 0xFF is white and chroma 0x80 is neutral, so the blank frame is plain white.
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 0x80);
        if (text != null) {
            // The 240x240 code is centred, its top left at x = (640-240)/2 = 200, y = (480-240)/2
            // = 120; each dark module becomes luminance 0.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    if (code.get(x, y)) {
                        frame[(120 + y) * WIDTH + 200 + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    @Test
    public void showOpensTheBackCameraUnderTheViewfinderAndStopReleasesIt() {
        Camera camera = openScanner();

        ViewGroup parent = (ViewGroup) reader.getParent();
        // The viewfinder must be the reader's next sibling, so it draws over the preview.
        assertTrue(parent.getChildAt(parent.indexOfChild(reader) + 1) instanceof ViewfinderView);
        assertTrue(dialog.findViewById(ResourceUtil.getViewId(activity, "button1")) instanceof Button);
        // Id 1 is the back camera from setUp, so the default facing passed over the front camera
        // at id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Besides choosing the camera, the dialog turns the torch on and starts the preview with
        // an autofocus.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // Dismissing the dialog must release the camera.
        dialog.dismiss();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void aFrameWithACodeReachesTheListenerAndClosesTheScanner() throws Exception {
        Camera camera = openScanner();

        // Hands the frame to the reader's onPreviewFrame, as a running preview would.
        shadowOf(camera).invokePreviewCallback(frame("game-login:42"));

        assertEquals(Arrays.asList("game-login:42"), read);
        // zxing reports at least the three finder-pattern points for a QR code.
        assertTrue(readPoints.get(0).length >= 3);
        assertTrue(shadowOf(dialog).hasBeenDismissed());
    }

    @Test
    public void framesWithoutACodeOrWithDecodingOffReachNothing() throws Exception {
        Camera camera = openScanner();

        // A blank frame yields no read and leaves the scanner showing and previewing.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertTrue(read.isEmpty());
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(camera).isPreviewing());

        // With decoding off, even a frame holding a code reaches nothing.
        reader.setQRDecodingEnabled(false);
        shadowOf(camera).invokePreviewCallback(frame("game-login:42"));
        assertTrue(read.isEmpty());
    }

    @Test
    public void aCodeWithin2000msOfTheLastIsDropped() {
        // The last read was 2000 ms ago, so "first" is at or past the gap and goes through; it
        // renews the read time, so "second", an instant later, falls inside 2000 ms and is
        // dropped.
        ReflectionHelpers.setStaticField(RyQRCodeDialog.class, "lastQrCodeReadTime", System.currentTimeMillis() - 2000);
        RyQRCodeDialog.onQRCodeReadSuccess("first", new PointF[0]);
        RyQRCodeDialog.onQRCodeReadSuccess("second", new PointF[0]);

        assertEquals(Arrays.asList("first"), read);
    }

    @Test
    public void albumAsksForStoragePermissionThenPicksAnImage() {
        openScanner();
        Button album = dialog.findViewById(ResourceUtil.getViewId(activity, "button1"));

        // Without the permission, the click asks for read storage with request code 1004.
        album.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1004, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Once the permission is granted, the same click starts ACTION_PICK for a result with
        // request code 10011.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        album.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(10011, pick.requestCode);
    }

    @Test
    public void albumWithoutAPickerSaysSo() {
        // This activity makes the pick fail; the permission is granted first so the click goes
        // straight to the pick.
        activity = Robolectric.buildActivity(NoPickerActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openScanner();

        ((Button) dialog.findViewById(ResourceUtil.getViewId(activity, "button1"))).performClick();

        // The failed pick is reported as a toast of this fixed text.
        assertEquals("\u6ca1\u6709\u83b7\u53d6\u56fe\u7247\u7684\u6743\u9650", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginResultGoesToTheLatestLoginListener() {
        final List<String> first = new ArrayList<String>();
        final List<String> second = new ArrayList<String>();
        // The login listener is static and replaced, not added to: after the second set, only the
        // second list receives.
        RyQRCodeDialog.setQRCodeLoginListener(first::add);
        RyQRCodeDialog.onQRCodeLoginSuccess("token-1");
        RyQRCodeDialog.setQRCodeLoginListener(second::add);
        RyQRCodeDialog.onQRCodeLoginSuccess("token-2");

        assertEquals(Arrays.asList("token-1"), first);
        assertEquals(Arrays.asList("token-2"), second);
    }
}
