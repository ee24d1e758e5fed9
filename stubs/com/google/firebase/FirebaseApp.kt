// Stand-in for Firebase's FirebaseApp: holds the application context the other Firebase
// stand-ins work with.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var app: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context) = FirebaseApp(context.applicationContext).also { app = it }

        @JvmStatic
        fun getInstance() = app ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process")
    }
}
