/*
 * Mutable process-wide user and device values, defaulting to empty or false.
 */
package com.calbetor.lib.base.kotlin

/**
 * 统一宿主的公共数据
 */
object BaseDataBridge {

    // 用户的唯一标识
    @JvmStatic
    var userId: String = ""

    // 用户的设备标识
    @JvmStatic
    var deviceId: String = ""

    @JvmStatic
    var isInEu: Boolean = false
}
