/*
 * Holds the shared Context that helpers read; assign it before any use.
 */
package com.calbetor.lib.base

import android.content.Context

lateinit var appContext: Context
