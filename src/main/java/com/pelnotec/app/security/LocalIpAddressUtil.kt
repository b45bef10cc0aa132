/*
 * Finds the device's first non-loopback IPv4 address by scanning its network interfaces. It does
 * this either directly or on a background thread that hands the result back to the main thread
 * through a callback. The callback always receives exactly one of an address or an error message.
 */
package com.pelnotec.app.security

import android.os.Handler
import android.os.Looper
import android.util.Log

import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

/**
 * 本地IP地址获取工具类
 * 用于获取本地网络的IPv4地址
 */
object LocalIpAddressUtil {
    
    private const val TAG = "LocalIpAddressUtil"
    
    /**
     * 获取本地IP地址（非回环地址的IPv4地址）
     * @return 本地IP地址字符串，如192.168.1.100
     */
    fun getLocalIpAddress(): String? {
        try {
            // 遍历所有网络接口
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            
            // The first match in enumeration order wins, so with several active interfaces the
            // result depends on how the system lists them.
            for (networkInterface in interfaces) {
                // 遍历网络接口的所有地址
                val addresses = Collections.list(networkInterface.inetAddresses)
                
                for (address in addresses) {
                    // 只处理IPv4地址，排除回环地址
                    if (!address.isLoopbackAddress) {
                        val hostAddress = address.hostAddress
                        // 检查是否是IPv4地址（不包含冒号）
                        if (hostAddress != null && !hostAddress.contains(":")) {
                            return address.hostAddress
                        }
                    }
                }
            }
        } catch (e: SocketException) {
            Log.e(TAG, "获取本地IP地址失败", e)
        }
        
        return null
    }
    
    /**
     * 获取本地IP地址（异步方式，避免阻塞主线程）
     * @param callback 回调函数，返回IP地址或错误信息
     */
    fun getLocalIpAddressAsync(callback: (String?, String?) -> Unit) {
        Thread {
            try {
                val ipAddress = getLocalIpAddress()
                // Posting to the main looper lets callers update views from inside the callback.
                Handler(Looper.getMainLooper()).post {
                    if (ipAddress != null) {
                        callback(ipAddress, null)
                    } else {
                        callback(null, "未能获取到本地IP地址")
                    }
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    callback(null, "获取本地IP地址时发生错误: ${e.message}")
                }
            }
        }.start()
    }
}
