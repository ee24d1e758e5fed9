/*
 * Collects runtime permissions in a shared static list and asks for the ones not yet granted in a
 * single system request. addRequestPermission must be called before requestPermission; the user's
 * answer arrives in the activity's onRequestPermissionsResult with request code REQUESTCODE.
 */
package com.calbetor.lib.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

public class RequestPermission {

    /**
     * Pending permissions without duplicates; requestPermission removes the granted ones, while
     * denied ones stay for the next call.
     */
    public static ArrayList<String> permissionList = new ArrayList<>();
    public static int REQUESTCODE = 123;

    public static void addRequestPermission(String permission) {
        if (TextUtils.isEmpty(permission)) {
            return;
        }
        if (!permissionList.contains(permission)) {
            permissionList.add(permission);
        }
    }

    //权限申请
    public static void requestPermission(Activity activity) {

        if (activity == null) {
            return;
        }
        if (permissionList.size() == 0) {
            return;
        }
        // Iterator.remove drops entries during the loop; removing through the list itself would
        // throw ConcurrentModificationException.
        Iterator<String> iterator = permissionList.iterator();
        while (iterator.hasNext()) {
            String permission = iterator.next();
            //判断是否已经有该权限,有的话移除
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                iterator.remove();
            }
        }
        // If every listed permission is already granted, no request is shown.
        if (permissionList.size() == 0) {
            return;
        }
        String[] p = new String[permissionList.size()];
        for (int i = 0; i < permissionList.size(); i++) {
            p[i] = permissionList.get(i);
        }
        //申请权限，回调处理
        ActivityCompat.requestPermissions(activity, p, REQUESTCODE);
    }

    public static boolean grantPermission(Activity activity, String permission) {
        if (TextUtils.isEmpty(permission)) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }


}
