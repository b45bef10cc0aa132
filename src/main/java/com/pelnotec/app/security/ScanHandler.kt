/*
 * Routes a scanned string by the user's certification flag. It first tries to parse the text as
 * JSON into ScanData, then reads isCertification from UserInfoManager. With "1" it opens
 * BindGameActivity, passing the three parsed fields, or the raw text if parsing failed. Any other
 * value, including "0" and null, opens RealNameAuthActivity with the raw text.
 */
package com.pelnotec.app.security

import android.app.Activity
import android.content.Intent
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

class ScanHandler(private val activity: Activity) {
    fun handleScanResult(scanResult: String) {
        // 解析扫码结果
        val scanData = try {
            // Only JsonSyntaxException is caught, so other exceptions from parsing propagate to
            // the caller.
            Gson().fromJson(scanResult, ScanData::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
        
        // 检查用户认证状态
        val certification = UserInfoManager.getInstance().isCertification
        
        when (certification) {
            "1" -> {
                // 已认证，跳转到游戏绑定页面
                val intent = Intent(activity, BindGameActivity::class.java)
                if (scanData != null) {
                    // Keys absent from the JSON leave these fields null, so the receiving screen
                    // can get null extras.
                    intent.putExtra("account_value", scanData.accountValue)
                    intent.putExtra("platform_value", scanData.gaming_platformValue)
                    intent.putExtra("mobile_phoneValue", scanData.mobile_phoneValue)
                } else {
                    intent.putExtra("scan_result", scanResult)
                }
                activity.startActivity(intent)
            }
            "0" -> {
                // 未通过认证，跳转到实名认证页面
                val intent = Intent(activity, RealNameAuthActivity::class.java)
                intent.putExtra("scan_result", scanResult)
                activity.startActivity(intent)
            }
            else -> {
                // 未认证，跳转到实名认证页面
                val intent = Intent(activity, RealNameAuthActivity::class.java)
                intent.putExtra("scan_result", scanResult)
                activity.startActivity(intent)
            }
        }
    }

    data class ScanData(
        val accountValue: String?,
        val gaming_platformValue: String?,
        val mobile_phoneValue: String?
    )
}
