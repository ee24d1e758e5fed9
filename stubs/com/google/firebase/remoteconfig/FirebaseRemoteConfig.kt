// Stand-in for Firebase Remote Config: fetch reads the values the Firebase server would send
// from the data file assets/firebase_remote_config.json, activate makes the fetched values the
// active ones, and the getters read the active values (Firebase's defaults for absent keys).
// Both sets are kept in preferences, as Firebase keeps them on disk.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONObject

class FirebaseRemoteConfig private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("firebase_remote_config", Context.MODE_PRIVATE)

    /**
     * The interval is ignored: every call rereads the file, where Firebase serves cached values
     * within it.
     */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> {
        val source = TaskCompletionSource<Void>()
        try {
            val values = context.assets.open("firebase_remote_config.json").reader().readText()
            prefs.edit().putString("fetched", values).commit()
            source.setResult(null)
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }

    // True when fetched values were new and are now active.
    fun activate(): Task<Boolean> {
        val fetched = prefs.getString("fetched", null)
        val changed = fetched != null && fetched != prefs.getString("active", null)
        if (changed) prefs.edit().putString("active", fetched).commit()
        return Tasks.forResult(changed)
    }

    private fun value(key: String) = JSONObject(prefs.getString("active", "{}")!!).optString(key)

    fun getString(key: String) = value(key)

    fun getBoolean(key: String) = value(key).lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    fun getLong(key: String) = value(key).toLongOrNull() ?: 0L

    fun getDouble(key: String) = value(key).toDoubleOrNull() ?: 0.0

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseRemoteConfig(FirebaseApp.getInstance().applicationContext)
    }
}
