/*
 * Helpers for displays with a cutout: they switch whether window content may extend into the
 * cutout, and they measure the cutout as a DisplayMarginSize. On Android 9 and later the standard
 * DisplayCutout insets are used. The vendor-named methods instead query vendor classes, system
 * properties, resources or system features through reflection, and they fall back to zero or false
 * when that fails. getNotchMargin reads the decor view's root insets, which exist only once the
 * window is attached, so it gives zeros if called earlier.
 */
package com.calbetor.lib.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 刘海屏相关
 */


public class NotchUtils {

    /**
     * 应用内容填充刘海屏区域 不限制横屏
     */
    public static void useNotch(Activity activity, boolean allow) {
        // activity为null直接返回
        if (activity == null) {
            // A null activity leaves the window untouched.
            return;
        }
        // 只在 Android 9.0+ 设备调用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Before Android 9 nothing changes; allow true selects SHORT_EDGES, false forbids
            // content in the cutout area.
            final WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            if (allow) {
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            } else {
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            }
        }
    }

    /**
     * 设置让应用主窗口内容覆盖到刘海区(有刘海的Activity中使用)
     *
     * @param activity 要适配刘海屏的Activity
     */
    public static void setFullScreenWindowLayoutInDisplayCutout(Activity activity) {
        if (activity == null){
            return;
        }

        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        try {
            // Reflection on a vendor class; where the class or method is absent, the exception is
            // swallowed and the window is left unchanged.
            Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(lp);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, 0x00010000);
        } catch (Exception e) {
        }
    }

    public static String getDisplayMargin(Activity activity) {
        if (activity == null) {
            // The result is ordered top/left/bottom/right in pixels; a null activity or a device
            // below Android 9 yields all zeros, and a 96 px top inset alone gives "96/0/0/0".
            return "0/0/0/0";
        }
        DisplayMarginSize size;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            size = getNotchMargin(activity);
        } else {
            size = new DisplayMarginSize();
        }

        return size.getTop() + "/" + size.getLeft() + "/" + size.getBootom() + "/" + size.getRight();
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public static DisplayMarginSize getNotchMargin(Activity activity) {
        // Stays all zero when the view has no root insets or no cutout; the notch status is set to
        // 0 only when a cutout is found.
        DisplayMarginSize sizeModel = new DisplayMarginSize();
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    sizeModel.setTop(displayCutout.getSafeInsetTop());
                    sizeModel.setBootom(displayCutout.getSafeInsetBottom());
                    sizeModel.setLeft(displayCutout.getSafeInsetLeft());
                    sizeModel.setRight(displayCutout.getSafeInsetRight());
                    sizeModel.setNotchStatus(0);
                }
            }
        }
        return sizeModel;
    }


    public static DisplayMarginSize getNotchSizeAtEMUI(Activity activity) {
        DisplayMarginSize sizeModel = new DisplayMarginSize();
        // Defaults to {0, 0} so that ret[1], the value used as the top height, still reads 0 when
        // the vendor call fails.
        int[] ret = new int[]{0, 0};
        try {

            ClassLoader cl = activity.getClassLoader();
            Class notchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = notchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(notchSizeUtil);
        } catch (Exception e) {

        } catch (Throwable e){

        }
        // The height is applied only when Tools.getMetaData reports the android.notch_support
        // meta-data flag as true.
        if (Tools.getMetaData(activity,"android.notch_support")){
            sizeModel.setTop(ret[1]);
        }

        return sizeModel;
    }

    public static DisplayMarginSize getNotchSizeAtMIUI(Activity activity) {
        DisplayMarginSize sizeModel = new DisplayMarginSize();
        try {
            // Looks up a framework dimen by name; id 0 means there is no such resource, and the
            // top stays 0.
            int resourceId = activity.getResources().getIdentifier("notch_height", "dimen", "android");
            if (resourceId > 0 && Tools.getMetaData(activity,"notch.config")) {
                sizeModel.setTop(activity.getResources().getDimensionPixelSize(resourceId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sizeModel;
    }

    public static DisplayMarginSize getNotchSizeAtOPPO(Activity activity) {
        DisplayMarginSize sizeModel = new DisplayMarginSize();

        if (hasNotchAtOPPO(activity)) {
            // A fixed 80 px with no density scaling, unlike the VIVO branch, which converts 27 dp
            // with Tools.dp2px.
            sizeModel.setTop(80);
        }
        return sizeModel;
    }

    public static DisplayMarginSize getNotchSizeAtVIVO(Activity activity) {
        DisplayMarginSize sizeModel = new DisplayMarginSize();
        if (hasNotchAtVIVO(activity)) {
            int h = (int) Tools.dp2px(activity, 27.0F);
            sizeModel.setTop(h);
        }
        return sizeModel;
    }

    public static boolean hasNotchAtEMUI(Context context) {
        try {
            ClassLoader cl = context.getClassLoader();
            Class notchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = notchSizeUtil.getMethod("hasNotchInScreen");
            // Any Throwable, including a missing vendor class, yields false.
            return (boolean) get.invoke(notchSizeUtil);
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean hasNotchAtMIUI(Activity act) {
        int result = 0;
        try {
            @SuppressLint("PrivateApi") Class<?> c = Class.forName("android.os.SystemProperties");
            @SuppressLint("DiscouragedPrivateApi") Method get = c.getDeclaredMethod("getInt", String.class, int.class);
            // Reads the integer system property ro.miui.notch, default 0, through the hidden
            // SystemProperties class; only the value 1 counts as a notch.
            result = (int) get.invoke(null, "ro.miui.notch", 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result == 1;
    }

    public static boolean hasNotchAtOPPO(Activity act) {
        boolean ret = false;
        try {
            PackageManager pm = act.getPackageManager();
            // Checks for a vendor system feature; any exception leaves the result false.
            ret = pm.hasSystemFeature("com.oppo.feature.screen.heteromorphism");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean hasNotchAtVIVO(Activity act) {
        boolean ret = false;
        try {
            ClassLoader cl = act.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            // Calls a vendor feature check with a fixed feature id; if the class or method is
            // missing, the result stays false.
            ret = (boolean) get.invoke(ftFeature, 0x00000020);
        } catch (Exception e) {
        }
        return ret;
    }

}
