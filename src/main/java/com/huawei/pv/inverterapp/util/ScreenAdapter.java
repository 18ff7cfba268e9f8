/*
 * Scales view sizes, margins, paddings and text sizes from a reference screen to the current one.
 * init() reads the display, stores two static ratios shared by every instance, and creates a
 * portrait instance and a landscape instance whose metrics differ only by swapped width and
 * height; those metrics cap each scaled value. adjustView() walks a view tree and scales each view
 * once. refreshMetrics() re-reads the display for one instance without recomputing the ratios.
 */
package com.huawei.pv.inverterapp.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

public class ScreenAdapter {
    private static ScreenAdapter portraitInstance;
    private static ScreenAdapter landscapeInstance;
    /**
     * Kept from init() so that refreshMetrics() can read the display later; it stays null until
     * init() receives a non-null activity.
     */
    static Activity activity;
    // 屏幕参数
    public DisplayMetrics metrics = null;
    // 屏幕DENSITY
    public float density = 0;

    private static int designWidth = 480;
    private static int designHeight = 854;
    /**
     * Resource id used as a per-view tag key that marks views already scaled.
     */
    private int viewTagId; // 涉及Activity如果需要每次不一样就需要每次都去取拿到的id就不一样
    private static double screenDiagonalInches = 3.8873012632302; // 屏幕对角线
    private static double screenDiagonalPixels = 979.6509582499269; // 屏幕对角线
    /**
     * The base values equal the defaults above, so before init() both ratios below are 1.0 and
     * scaling leaves values unchanged.
     */
    private static double baseDiagonalInches = 3.8873012632302; // 基准屏幕对角线长度
    private static double baseDiagonalPixels = 979.6509582499269; // 基准屏幕对角线像素数

    private static double widthScale = 1.0; // 屏幕尺寸缩放率
    private static double diagonalScale = 1.0; // 屏幕对角线像素数缩放率

    public ScreenAdapter(float density) {
        this.density = density;
    }

    /**
     * Worked example: a 1080x1920 display with density 3 has a diagonal of about 2202.9 pixels and
     * 2202.9/(160*3) = 4.589 inches. That gives widthScale 4.589/3.8873 ≈ 1.181 and diagonalScale
     * 2202.9/979.65 ≈ 2.249.
     */
    public static void init(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        DisplayMetrics transverseMetrics = new DisplayMetrics();
        if (null == activity) {
            metrics.heightPixels = 854;
            metrics.widthPixels = 480;
            metrics.xdpi = 240;
            metrics.ydpi = 240;
            metrics.density = (float) 1.5;
            return;
        }

        ScreenAdapter.activity = activity;

        // 初始化真实竖屏参数
        ScreenAdapter.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // 初始化控件内容缩放率
        screenDiagonalInches = Math.sqrt(Math.pow(metrics.widthPixels, 2) + Math.pow(metrics.heightPixels, 2))
                / (160.0f * metrics.density);
        screenDiagonalPixels = Math.sqrt(Math.pow(metrics.widthPixels, 2) + Math.pow(metrics.heightPixels, 2));
        widthScale = screenDiagonalInches / baseDiagonalInches; // 屏幕尺寸缩放率
        diagonalScale = screenDiagonalPixels / baseDiagonalPixels; // 屏幕对角线像素数缩放率
        // 初始化真实横屏参数
        transverseMetrics.heightPixels = metrics.widthPixels;
        transverseMetrics.widthPixels = metrics.heightPixels;
        transverseMetrics.xdpi = metrics.ydpi;
        transverseMetrics.ydpi = metrics.xdpi;
        transverseMetrics.density = metrics.density;

        if (metrics.widthPixels < metrics.heightPixels) {
            if (((float) metrics.widthPixels / (float) metrics.heightPixels * 1.0f) >= 0.6f) {
                designWidth = 480;
                designHeight = 800;
            }
        } else {
            if (metrics.heightPixels / metrics.widthPixels >= 0) {
                designWidth = 480;
                designHeight = 800;
            }
        }
        portraitInstance = new ScreenAdapter(metrics.density);
        landscapeInstance = new ScreenAdapter(metrics.density);
        // A reading narrower than it is tall goes to the portrait instance and its swapped copy to
        // the landscape one; a square or wide reading goes the other way.
        if (metrics.widthPixels < metrics.heightPixels) {
            portraitInstance.metrics = metrics;
            landscapeInstance.metrics = transverseMetrics;
        } else {
            landscapeInstance.metrics = metrics;
            portraitInstance.metrics = transverseMetrics;
        }
        portraitInstance.viewTagId = activity.getResources().getIdentifier("view_tag_id", "id",
                activity.getPackageName());
        landscapeInstance.viewTagId = activity.getResources().getIdentifier("view_tag_id", "id",
                activity.getPackageName());
    }

    /**
     * Runs init() lazily with the current activity from InverterConfig when no instance has been
     * created yet.
     */
    public static ScreenAdapter getPortrait() {
        if (portraitInstance == null) {
            init(InverterConfig.getCurrentActivity());
        }

        return portraitInstance;
    }

    public static ScreenAdapter getLandscape() {
        if (landscapeInstance == null) {
            init(InverterConfig.getCurrentActivity());
        }

        return landscapeInstance;
    }

    /**
     * Multiplies by the size ratio, truncates toward zero and caps at this instance's width. With
     * widthScale 1.181, 100 becomes 118; on a 1080-wide portrait screen, 1000 gives 1180 and is
     * capped to 1080.
     */
    public int scaleWidth(int width) {
        int scaledWidth = (int) (width * widthScale); // 屏幕尺寸缩放率
        return (scaledWidth > metrics.widthPixels ? metrics.widthPixels : scaledWidth);
    }

    public float scaleWidthF(float width) {
        float scaledWidth = (float) (width * widthScale); // 屏幕尺寸缩放率
        return (scaledWidth > metrics.widthPixels ? metrics.widthPixels : scaledWidth);
    }

    public float scaleHeightF(float height) {
        float scaledHeight = (float) (height * widthScale); // 屏幕尺寸缩放率
        return (scaledHeight > metrics.heightPixels ? metrics.heightPixels : scaledHeight);
    }
 
    /**
     * Heights use the same size ratio as widths but are capped at this instance's height.
     */
    public int scaleHeight(int height) {
        int scaledHeight = (int) (height * widthScale); // 屏幕尺寸缩放率
        return (scaledHeight > metrics.heightPixels ? metrics.heightPixels : scaledHeight);
    }

    /**
     * Uses the pixel-diagonal ratio instead, which also reflects density: with diagonalScale
     * 2.249, 100 becomes 224.
     */
    public int scaleWidthDiagonal(int width) {
        int scaledWidth = (int) (width * diagonalScale); // 对角线缩放率
        return (scaledWidth > metrics.widthPixels ? metrics.widthPixels : scaledWidth);
    }

    public int scaleHeightDiagonal(int height) {
        int scaledHeight = (int) (height * diagonalScale); // 对角线缩放率
        return (scaledHeight > metrics.heightPixels ? metrics.heightPixels : scaledHeight);
    }

    public void adjustView(View v) {
        adjustView(v, true);
    }

    /**
     * 缩放View的大小和坐标。
     * @param v View。
     */
    public void adjustView(View v, boolean add) {
        // Children are visited before the tag check, so an already scaled group still passes
        // through to its children, each guarded by its own tag. The tag is set before scaling so
        // later calls skip the view. The add flag is only passed down the recursion.
        if (v == null) {
            return;
        }

        // A failure reading the layout params is logged and processing continues; null params end
        // the call before any child is visited.
        try {
            if (null == v.getLayoutParams()) {
                return;
            }
        } catch (Exception e) {
            LogUtils.logNotice("Adjust View position exception:" + e.getMessage());
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                adjustView(vg.getChildAt(i), add);
            }

            // A ChildViewListener bound to this adapter is installed on every group reached,
            // replacing any hierarchy listener set earlier.
            vg.setOnHierarchyChangeListener(new ChildViewListener(this));
        }
        if (v.getTag(viewTagId) != null) {
            return;
        }

        v.setTag(viewTagId, true);
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            adjustMarginLayoutParams(v);
        } else if (v.getLayoutParams() instanceof ViewGroup.LayoutParams) {
            adjustLayoutParams(v);
        }

        // Text size is read and set in pixels and scaled as a width. TextViews placed directly
        // inside a NumberPicker are left as is.
        if (!(v.getParent() instanceof NumberPicker) && (v instanceof TextView)) {
            TextView t = (TextView) v;
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.scaleWidthF(t.getTextSize()));
        }
    }

    private void adjustLayoutParams(View v) {
        ViewGroup.LayoutParams para = v.getLayoutParams();
        // Only explicit positive sizes are scaled directly. WRAP_CONTENT is replaced by the scaled
        // measured size once the view has been measured, while MATCH_PARENT and unmeasured views
        // keep their value.
        if (para.height > 0) {
            // 控件的显示坐标是用屏幕的实际坐标（比如 HTC是480x800,540x960）
            // 而这里是根据当前的dpi计算出来的坐标（比如密度为240 480x800）
            para.height = this.scaleHeight(para.height);
        } else if (para.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int tempheight = v.getMeasuredHeight();
            if (0 == tempheight) {
                // Keep the original data.
            } else {
                para.height = this.scaleHeight(tempheight);
            }
        }
        if (para.width > 0) {
            para.width = this.scaleWidth(para.width);
        } else if (para.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int tempwidth = v.getMeasuredWidth();
            if (0 != tempwidth) {
                para.width = this.scaleWidth(tempwidth);
            }
        }
        v.setLayoutParams(para);
        // Horizontal padding scales as a width and vertical padding as a height, each capped by
        // this instance's metrics.
        v.setPadding(this.scaleWidth(v.getPaddingLeft()), this.scaleHeight(v.getPaddingTop()),
                this.scaleWidth(v.getPaddingRight()), this.scaleHeight(v.getPaddingBottom()));
    }

    private void adjustMarginLayoutParams(View v) {
        ViewGroup.MarginLayoutParams para = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        if (para.height > 0) {
            para.height = this.scaleHeight(para.height);
        } else if (para.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int tempheight = v.getMeasuredHeight();
            if (0 == tempheight) {
                // Keep the original data.
            } else {
                para.height = this.scaleHeight(tempheight);
            }
        }
        if (para.width > 0) {
            para.width = this.scaleWidth(para.width);
        } else if (para.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int tempwidth = v.getMeasuredWidth();
            if (0 == tempwidth) {
                // Keep the original data.
            } else {
                para.width = this.scaleWidth(tempwidth);
            }
        }
        // Margins are scaled like padding, with left and right as widths and top and bottom as
        // heights.
        para.leftMargin = this.scaleWidth(para.leftMargin);
        para.topMargin = this.scaleHeight(para.topMargin);
        para.bottomMargin = this.scaleHeight(para.bottomMargin);
        para.rightMargin = this.scaleWidth(para.rightMargin);
        v.setLayoutParams(para);
        v.setPadding(this.scaleWidth(v.getPaddingLeft()), this.scaleHeight(v.getPaddingTop()),
                this.scaleWidth(v.getPaddingRight()), this.scaleHeight(v.getPaddingBottom()));
    }

    /**
     * 按当前的横竖屏设置刷新参数。
     */
    public void refreshMetrics() {
        // Copies the current display size into this instance's metrics while keeping their
        // orientation: a portrait instance holding 480x854 stays 480 wide when the display now
        // reports 854x480. The shared ratios are not recomputed.
        DisplayMetrics currentMetrics = new DisplayMetrics();
        // 初始化真实竖屏参数
        activity.getWindowManager().getDefaultDisplay().getMetrics(currentMetrics);
        if (currentMetrics.widthPixels > currentMetrics.heightPixels) {
            if (metrics.widthPixels > metrics.heightPixels) {
                metrics.widthPixels = currentMetrics.widthPixels;
                metrics.heightPixels = currentMetrics.heightPixels;
            } else {
                metrics.widthPixels = currentMetrics.heightPixels;
                metrics.heightPixels = currentMetrics.widthPixels;
            }
        } else {
            if (metrics.widthPixels > metrics.heightPixels) {
                metrics.widthPixels = currentMetrics.heightPixels;
                metrics.heightPixels = currentMetrics.widthPixels;
            } else {
                metrics.widthPixels = currentMetrics.widthPixels;
                metrics.heightPixels = currentMetrics.heightPixels;
            }
        }
    }

    public void onViewAdjusted(View v) {

    }

}
