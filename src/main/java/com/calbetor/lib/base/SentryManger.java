/*
 * Starts Sentry's Android SDK once per process and forwards tags to it. Before initializing, it
 * scans the app's native library directory for a file whose name contains libsentry, and it
 * enables native crash reporting only if such a file is found.
 */
package com.calbetor.lib.base;

import android.content.Context;

import androidx.annotation.NonNull;

import com.calbetor.lib.base.kotlin.AppUtil;

import io.sentry.Sentry;
import io.sentry.android.core.AndroidLogger;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import java.io.File;
import java.util.Map;
import java.util.Set;

/*
 *初始化Sentry
 */

public class SentryManger {

    public static String DSN;
    public static String RELEASE = "";
    public static boolean initialized = false;
    public static boolean canLoadSoFile = false;

    public static void initSentry(Context context) {

        // Later calls return at once; the flag is set only after init returns, so if init throws
        // the flag stays false and a later call tries again.
        if(initialized)
            return;

        String dir = context.getApplicationInfo().nativeLibraryDir;
        File file = dir == null ? null : new File(dir);
        // A missing or unlistable directory leaves canLoadSoFile false, so NDK reporting stays
        // off.
        if (file != null && file.isDirectory()){
            File[] files = file.listFiles();
            if (files != null) {
                int length = files.length;
                for (int i = 0; i < length; i++) {
                    String s = files[i].getName();
                    if (s.contains("libsentry")){
                        canLoadSoFile = true;
                        break;
                    }
                }
            }
        }

        SentryAndroid.init(context, new Sentry.OptionsConfiguration<SentryAndroidOptions>() {
            @Override
            public void configure(@NonNull SentryAndroidOptions options) {
                // The release is taken from the plugin version name, not from the RELEASE field.
                options.setRelease(AppUtil.getPluginVersionName());
                options.setEnableNdk(canLoadSoFile);
                options.setLogger(new AndroidLogger());
            }
        });

        initialized = true;
    }

    public static void setSentryDsn(String dsn, String release) {
        DSN = dsn;
        RELEASE = release;


    }

    /**
     * Each map entry becomes a Sentry tag; a null map is ignored.
     */
    public static void setSentryTag(Map<String, String> tags) {
        if(tags != null){
            Set<String> keys = tags.keySet();
            for(String key : keys){
                Sentry.setTag(key, tags.get(key));
            }
        }
    }
}
