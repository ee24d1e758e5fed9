package com.calbetor.lib.base;

import android.content.Context;

import com.calbetor.lib.base.kotlin.ExtensionsKt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;

public class Tools {

    /**
     * Runs a command and returns its output, or null when it cannot run.
     */
    public static String exec(String command) {
        try {
            // The command is split on spaces, with no shell, so pipes and quotes are not
            // interpreted.
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so "a\nb" comes back as "ab".
                sb.append(line);
            }
            reader.close();
            return sb.toString().trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * MAC of wlan0 as "AA:BB:CC:DD:EE:FF"; empty when there is none.
     */
    public static String getMacAddress() {
        try {
            StringBuilder sb = new StringBuilder();
            // A missing wlan0 gives null here and throws, which ends in "".
            for (byte b : NetworkInterface.getByName("wlan0").getHardwareAddress()) {
                // A byte formats unsigned, so (byte) -85 gives "AB:".
                sb.append(String.format("%02X:", b));
            }
            // Drops the trailing colon. An empty address makes this throw, which also returns "".
            return sb.substring(0, sb.length() - 1);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A boolean meta-data of the application, false when absent.
     */
    public static boolean getMetaData(Context context, String key) {
        return ExtensionsKt.getMetaData(context).getBoolean(key, false);
    }

    public static float dp2px(Context context, float dp) {
        // For example, 10 dp at density 2.75 is 27.5 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
