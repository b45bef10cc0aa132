/*
 * Fetches the device's public IP address over HTTP in two ways: a coroutine version built on
 * HttpURLConnection and a callback version built on a caller-supplied OkHttpClient. Both read the
 * service URL from the "ip.service.url" system property, fall back to IP_SERVICE_URL, and report
 * the failures they handle as null. The two converters turn a dotted IPv4 string into its numeric
 * value and back, and have no link to the network code.
 */
package com.pelnotec.app.security

import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object PublicIpAddressUtil {
    private const val TAG = "PublicIpAddressUtil"
    private const val IP_SERVICE_URL = "https://api.ipify.org/"
    private const val SIMPLE_IP_URL = "https://api.ipify.org/?format=text"
    
    /**
     * 异步获取公网IP地址
     */
    suspend fun getPublicIp(): String? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            // A malformed property value throws MalformedURLException, an IOException, so it ends
            // in the null result.
            val url = URL(System.getProperty("ip.service.url", IP_SERVICE_URL))
            connection = url.openConnection() as HttpURLConnection
            // With these limits, a stalled service ends after 5 s with a SocketTimeoutException,
            // which is caught below.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            
            // Reading responseCode performs the request; any status other than 200 falls through
            // to null.
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Only the first line of the body is returned, and it is null if the body is
                // empty.
                return@withContext connection.inputStream.bufferedReader().readLine()
            }
        } catch (e: IOException) {
            Log.e(TAG, "获取公网IP地址时发生错误: ${e.message}")
        } finally {
            // Runs on every path, including the early return with the IP.
            connection?.disconnect()
        }
        return@withContext null
    }
    
    /**
     * 使用OkHttp异步获取公网IP地址
     */
    fun getPublicIpAsync(client: OkHttpClient, callback: (String?) -> Unit) {
        val request = Request.Builder()
            .url(System.getProperty("ip.service.url", IP_SERVICE_URL))
            .build()
        
        // enqueue returns at once, and the callback runs on an OkHttp background thread, so UI
        // callers must switch threads themselves.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "获取公网IP地址时发生错误: ${e.message}")
                callback(null)
            }
            
            override fun onResponse(call: Call, response: Response) {
                try {
                    val ip = if (response.isSuccessful) {
                        // Returns the whole body untrimmed, or null if there is no body.
                        response.body?.string()
                    } else {
                        null
                    }
                    callback(ip)
                } catch (e: IOException) {
                    Log.e(TAG, "解析公网IP地址时发生错误: ${e.message}")
                    callback(null)
                } finally {
                    // Closing here releases the connection on the success, non-success and error
                    // paths.
                    response.close()
                }
            }
        })
    }
    
    /**
     * 将IP地址转换为长整型（仅适用于IPv4）
     * @param ipAddress IP地址字符串，如"192.168.1.1"
     * @return 长整型表示
     */
    fun ipToLong(ipAddress: String): Long {
        val parts = ipAddress.split(".")
        return (parts[0].toLong() shl 24) +
               (parts[1].toLong() shl 16) +
               (parts[2].toLong() shl 8) +
               parts[3].toLong()
    }
    
    /**
     * 将长整型转换为IP地址
     * @param ipAsLong IP地址的长整型表示
     * @return IP地址字符串
     */
    fun longToIp(ipAsLong: Long): String {
        return ((ipAsLong shr 24) and 0xFF).toString() + "." +
               ((ipAsLong shr 16) and 0xFF).toString() + "." +
               ((ipAsLong shr 8) and 0xFF).toString() + "." +
               (ipAsLong and 0xFF).toString()
    }
}
