/*
 * Stub billing and game-service entry points. supportCharge always returns the string "false", and
 * every other method does nothing.
 */
package com.lorrivel.solitaire;

import android.content.Context;
import android.content.Intent;

public class Google {
    public static String supportCharge() {
        return "false";
    }

    public static void initPaySDK(Context context) {

    }

    public static void play(String name) {

    }

    public static void achive(int score) {

    }

    public static void come(String token, String lev) {

    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
