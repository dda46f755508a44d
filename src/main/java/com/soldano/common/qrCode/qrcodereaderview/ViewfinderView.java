/*
 * Draws a barcode scanner overlay: everything outside a centered frame rectangle is dimmed, and
 * the frame gets corner brackets, a sliding light band and candidate points. While no result
 * bitmap is set, each onDraw schedules the next redraw of the frame area 100 ms later, and the
 * scan line moves on each pass. The candidate point set is swapped on every frame that has points.
 * Those points are drawn large once, then faint on the following frame. drawViewfinder clears the
 * result bitmap so this animation loop runs again.
 */
package com.soldano.common.qrCode.qrcodereaderview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.ResultPoint;
import com.rsdk.means.ResourceUtil;
import com.rsdk.utils.LogUtil;

import java.util.Collection;
import java.util.HashSet;

/**
 * 此控件为处理二维码/条码扫描时的扫描动画
 *
 * <p>ViewfinderView是完整的扫描视图：包括扫描框，中间的线。
 */
public final class ViewfinderView extends View {

    /**
     * Full alpha. It is halved to 127 for the faint points from the previous frame.
     */
    private static final int OPAQUE = 0xFF;
    /**
     * 刷新界面的时间
     */
    private static final long ANIMATION_DELAY = 100L;

    /**
     * These corner values are set in initInnerRect and used as raw pixels with no density scaling.
     */
    private int INNER_CORNER_COLOR; // 内侧扫描框颜色
    private int INNER_CORNER_LENGTH;// 内侧扫描框的边角长度（类似L字样）
    private int INNER_CORNER_WIDTH; // 内侧扫描框的宽度

    private final Paint paint;
    /**
     * 中间滑动线的最顶端位置
     */
    private int scanLineTop;

    /**
     * 中间滑动线的移动距离
     */
    private int SCAN_VELOCITY;

    private Bitmap resultBitmap;// 扫描的信息资源
    private final int maskColor;// 阴影颜色
    private final int resultColor;// 阴影颜色
    private final int resultPointColor;// 扫描点颜色
    /**
     * Taken from the default display and used only to center mRect.
     */
    private Point screenResolution;
    /**
     * Example: on a 1080x1920 screen the frame is 540x960 with left 270 and top 480, giving (270,
     * 480, 810, 1440).
     */
    private Rect mRect;// 扫描框区域
    /**
     * Each frame that finds points here replaces this set with a new empty one.
     */
    private Collection<ResultPoint> possibleResultPoints; // 扫描点
    /**
     * Null when the previous frame had no points, so no faint points are drawn.
     */
    private Collection<ResultPoint> lastPossibleResultPoints;
    private Bitmap scanLight; // 扫描线资源
    private DisplayMetrics mDisplayMetrics; // 显示器信息
    /**
     * When false, no candidate points are drawn at all.
     */
    private boolean isCircle;// 是否是圆的扫码效果


    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ViewfinderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources resources = getResources();
        paint = new Paint();
        possibleResultPoints = new HashSet<ResultPoint>(5);

        mDisplayMetrics = resources.getDisplayMetrics();

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // The display size centers the frame, while DisplayMetrics sizes it. The frame is centered
        // only if both report the same dimensions.
        screenResolution = new Point(display.getWidth(), display.getHeight());
        // 扫描框为屏幕一半大小，居中
        int oriWidth = mDisplayMetrics.widthPixels / 2;
        int oriHeight = mDisplayMetrics.heightPixels / 2;
        int L = (screenResolution.x - oriWidth) / 2;
        int T = (screenResolution.y - oriHeight) / 2;
        mRect = new Rect(L, T, L + oriWidth, T + oriHeight);

        // Initialize these once for performance rather than calling them
        // every time in onDraw().
        maskColor = Color.parseColor("#60000000");
        resultColor = Color.parseColor("#b0000000");
        resultPointColor = Color.parseColor("#c0ffff00");
        scanLight = BitmapFactory.decodeResource(resources, ResourceUtil.getDrawableId(getContext(),"ry_scan_light"));

        // Fills the corner style, the scan speed and the circle flag, which onDraw and its helpers
        // read.
        initInnerRect(context, attrs);
    }

    private void initInnerRect(Context context, AttributeSet attrs) {

        INNER_CORNER_COLOR = Color.parseColor("#45DDDD");
        INNER_CORNER_LENGTH = 65;
        INNER_CORNER_WIDTH = 15;
        scanLight = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId(getContext(),"ry_scan_light"));
        SCAN_VELOCITY = 5;
        isCircle = true;

    }
    @Override
    public void onDraw(Canvas canvas) {
        LogUtil.d("onDraweeee");
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 绘制边框外的阴影
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        canvas.drawRect(0, 0, width, mRect.top, paint);
        canvas.drawRect(0, mRect.top, mRect.left, mRect.bottom + 1, paint);
        canvas.drawRect(mRect.right + 1, mRect.top, width, mRect.bottom + 1,
                paint);
        canvas.drawRect(0, mRect.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(OPAQUE);
            // The bitmap is drawn unscaled from the frame's top-left corner. Because this branch
            // posts no redraw, the animation loop stops here.
            canvas.drawBitmap(resultBitmap, mRect.left, mRect.top, paint);
        } else {

            // 画内部框的四个顶点样式
            drawFrameBounds(canvas, mRect);

            // 画中间的扫描线
            drawScanLight(canvas, mRect);

            // 绘制可能的结果点
            Collection<ResultPoint> currentPossible = possibleResultPoints;
            Collection<ResultPoint> currentLast = lastPossibleResultPoints;
            // With no new points, clearing the last set makes the next frame draw no faint points
            // either.
            if (currentPossible.isEmpty()) {
                lastPossibleResultPoints = null;
            } else {
                // A new set is created so points added from now on belong to the next frame. The
                // points drawn now become the faint set for that frame.
                possibleResultPoints = new HashSet<ResultPoint>(5);
                lastPossibleResultPoints = currentPossible;
                paint.setColor(resultPointColor);
                paint.setAlpha(OPAQUE);
                if (isCircle) {
                    for (ResultPoint point : currentPossible) {
                        canvas.drawCircle(mRect.left + point.getX(), mRect.top + point.getY(), 6.0f, paint);
                    }
                }
            }
            if (currentLast != null) {
                paint.setColor(resultPointColor);
                // 255 / 2 in integer math is 127.
                paint.setAlpha(OPAQUE / 2);
                if (isCircle) {
                    for (ResultPoint point : currentLast) {
                        canvas.drawCircle(mRect.left + point.getX(), mRect.top + point.getY(), 3.0f, paint);
                    }
                }
            }


            // Only the frame area is redrawn. The shaded bands outside it keep their last pixels
            // until something else invalidates the view.
            postInvalidateDelayed(ANIMATION_DELAY, mRect.left, mRect.top, mRect.right, mRect.bottom);

        }
    }

    /**
     * 画中间滑动的轨迹
     */
    private void drawScanLight(Canvas canvas, Rect rect) {

        LogUtil.e("drawScanLight");

        // Zero means the line has not been placed yet, so the first frame starts it at the frame
        // top.
        if (scanLineTop == 0) {
            scanLineTop = rect.top;
        }
        // Example: with top 480 and bottom 1440, the line moves 5 px per frame until it reaches
        // 1410. It then jumps back to 480, which keeps the 30 px band inside the frame.
        if (scanLineTop >= rect.bottom - 30)
            scanLineTop = rect.top;
        else
            scanLineTop += SCAN_VELOCITY;
        Rect scanRect = new Rect(rect.left, scanLineTop, rect.right,
                scanLineTop + 30);
        // The light bitmap is stretched to the full frame width and 30 px of height.
        canvas.drawBitmap(scanLight, null, scanRect, paint);
    }

    /**
     * 画取景框边框
     */
    private void drawFrameBounds(Canvas canvas, Rect rect) {
        // Each corner is drawn as two overlapping filled rectangles forming an L: one corWidth by
        // corLength, the other corLength by corWidth. Both sit inside the frame.
        int corWidth = INNER_CORNER_WIDTH;
        int corLength = INNER_CORNER_LENGTH;

        paint.setColor(INNER_CORNER_COLOR);
        paint.setStyle(Paint.Style.FILL);

        // 左上角
        canvas.drawRect(rect.left, rect.top, rect.left + corWidth, rect.top
                + corLength, paint);
        canvas.drawRect(rect.left, rect.top, rect.left + corLength, rect.top
                + corWidth, paint);
        // 右上角
        canvas.drawRect(rect.right - corWidth, rect.top, rect.right, rect.top
                + corLength, paint);
        canvas.drawRect(rect.right - corLength, rect.top, rect.right, rect.top
                + corWidth, paint);
        // 左下角
        canvas.drawRect(rect.left, rect.bottom - corLength, rect.left
                + corWidth, rect.bottom, paint);
        canvas.drawRect(rect.left, rect.bottom - corWidth, rect.left
                + corLength, rect.bottom, paint);
        // 右下角
        canvas.drawRect(rect.right - corWidth, rect.bottom - corLength,
                rect.right, rect.bottom, paint);
        canvas.drawRect(rect.right - corLength, rect.bottom - corWidth,
                rect.right, rect.bottom, paint);
    }

    /**
     * Clearing the result makes onDraw take the animation branch again, which restarts the delayed
     * redraw loop.
     */
    public void drawViewfinder() {
        this.resultBitmap = null;
        invalidate();
    }

    /**
     * dp to px:根据设备密度，把dp转为px
     */
    public static int dip2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values. Example:
        // 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * scale + 0.5f);
    }
}
