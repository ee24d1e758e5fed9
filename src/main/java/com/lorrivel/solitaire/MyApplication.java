/*
 * Application class that counts started activities to detect when the app comes back from the
 * background, and reads the config asset to choose a server. When the count goes from zero to one
 * and the starting activity is Solitaire, its comeBack method is called.
 */
package com.lorrivel.solitaire;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class MyApplication extends MultiDexApplication {
    /**
     * Number of activities that have been started and not yet stopped.
     */
    public static int activityCount;

    @Override
    public void onCreate() {
        super.onCreate();
        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Checked before the increment, so only a start from zero triggers it. Example:
                // going to the background drops the count from 1 to 0, and reopening sees 0, calls
                // comeBack, then sets the count to 1. The first launch also starts at 0.
                if (activityCount == 0) {
                    if (activity.getClass().getSimpleName().equals("Solitaire")) {
                        ((Solitaire) activity).comeBack();
                    }
                }
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

    }

    /**
     * Returns true only if config.json is read, parses as JSON and its "server" value equals "cn".
     * A missing asset, bad JSON or a missing key all end in the catch and return false.
     */
    public static boolean useCnServer(Context context) {
        try (InputStreamReader inputReader = new InputStreamReader(context.getAssets().open("scr/config.json"));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line = "";
            String result = "";
            while ((line = bufReader.readLine()) != null)
                result += line;

            JSONObject jsonObject = new JSONObject(result);
            boolean server = "cn".equals(jsonObject.getString("server"));
            if (server) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
