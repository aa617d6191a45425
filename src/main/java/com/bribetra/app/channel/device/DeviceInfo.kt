/*
 * Reads the IMEI from TelephonyManager and turns both a null answer and a SecurityException into
 * an empty string, so callers never get null.
 */
package com.bribetra.app.channel.device

import android.content.Context
import android.telephony.TelephonyManager

/** 设备信息 */
object DeviceInfo {
    /**
     * 设备IMEI，没有电话状态权限时返回空字符串
     */
    fun getImei(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return try {
            telephonyManager.imei ?: ""
        } catch (e: SecurityException) {
            ""
        }
    }
}
