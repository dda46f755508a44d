/*
 * Robolectric tests for ViewfinderView that host the view in a real activity, draw it onto a
 * 320x470 bitmap canvas and read back what was drawn through ShadowCanvas. They check the
 * translucent mask around the frame, the corner bars, the scan light's position across draws, the
 * redraw scheduled on the main looper, the darker mask shown while a result bitmap is set, and
 * dip2px rounding.
 */
package com.soldano.common.qrCode.qrcodereaderview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

/** On the default 320x470 display the frame is (80,117)-(240,352). */
@RunWith(RobolectricTestRunner.class)
public class ViewfinderViewTest {
    private Activity activity;
    private ViewfinderView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ViewfinderView(activity);
        activity.setContentView(view);
        // Idling the main looper runs pending layout work, so the view has its size before any
        // test draws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call draws on a fresh canvas, so drawn-rect indices restart at 0, but the view's
     * scan-line position advances with every call.
     */
    private ShadowCanvas draw() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    /**
     * Coordinates are cut to ints and the paint color shown in hex, for example "0,0,320,117
     * #60000000".
     */
    private static String rect(ShadowCanvas canvas, int i) {
        ShadowCanvas.RectPaintHistoryEvent rect = canvas.getDrawnRect(i);
        return (int) rect.left + "," + (int) rect.top + "," + (int) rect.right + "," + (int) rect.bottom
                + " #" + Integer.toHexString(rect.paint.getColor());
    }

    @Test
    public void drawMasksOutsideTheFrameDrawsCornersAndAScanLineAndAsksForTheNextFrame() {
        ShadowCanvas canvas = draw();

        assertEquals("0,0,320,117 #60000000", rect(canvas, 0));
        assertEquals("0,117,80,353 #60000000", rect(canvas, 1));
        assertEquals("241,117,320,353 #60000000", rect(canvas, 2));
        assertEquals("0,353,320,470 #60000000", rect(canvas, 3));
        // The 12 rects are the 4 mask rects plus 8 corner bars at indices 4 to 11, each 15 px
        // thick and 65 px long.
        assertEquals(12, canvas.getRectPaintHistoryCount());
        assertEquals("80,117,95,182 #ff45dddd", rect(canvas, 4));
        assertEquals("175,337,240,352 #ff45dddd", rect(canvas, 11));
        assertTrue(canvas.getDescription(), canvas.getDescription().contains("drawable/ry_scan_light at (80,122) with height=30 and width=160"));
        assertEquals(SystemClock.uptimeMillis() + 100, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }

    @Test
    public void scanLineMovesEachDrawAndWrapsAtTheFrameBottom() {
        // The first draw puts the light at 122, then 5 px lower per draw, so draw 41 reaches
        // 117+41*5=322, draw 42 wraps to the frame top and draw 43 is back at 122.
        for (int i = 0; i < 40; i++) {
            draw();
        }
        assertTrue(draw().getDescription().contains("at (80,322)"));
        assertTrue(draw().getDescription().contains("at (80,117)"));
        assertTrue(draw().getDescription().contains("at (80,122)"));
    }

    @Test
    public void drawViewfinderClearsTheResultAndRedraws() {
        // With a result bitmap set, the mask darkens to #b0000000 and the scan light is not drawn.
        ReflectionHelpers.setField(view, "resultBitmap", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        ShadowCanvas withResult = draw();
        assertEquals("0,0,320,117 #b0000000", rect(withResult, 0));
        assertFalse(withResult.getDescription().contains("ry_scan_light"));

        // Clearing the flag first means the check below sees only what drawViewfinder did.
        shadowOf(view).clearWasInvalidated();
        view.drawViewfinder();

        assertTrue(shadowOf(view).wasInvalidated());
        assertEquals("0,0,320,117 #60000000", rect(draw(), 0));
    }

    @Test
    public void dip2pxRoundsToTheNearestPixel() {
        // At the default density of 1, 10.4 gives 10 and 10.6 gives 11, so the value is rounded
        // rather than truncated.
        assertEquals(10, ViewfinderView.dip2px(activity, 10.4f));
        assertEquals(11, ViewfinderView.dip2px(activity, 10.6f));
    }
}
