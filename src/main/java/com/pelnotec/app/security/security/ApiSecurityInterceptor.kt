/*
 * Rewrites OkHttp requests whose URL contains "/api" so their parameters travel encrypted and
 * signed. A timestamp plus the GET query parameters or JSON POST fields are encrypted as one query
 * string, and that ciphertext is MD5-signed. Both values are then attached as code and sign: as
 * query parameters for GET and as headers for every other method, leaving the original query and
 * body in place.
 */
package com.pelnotec.app.security.security

import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject

class ApiSecurityInterceptor(private val securityCode: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        
       // The check is a substring match over the full URL, so "/api" anywhere, even inside a query
       // value, triggers encryption.
       if (!originalRequest.url.toString().contains("/api")) {
           return chain.proceed(originalRequest)
       }
        val method = originalRequest.method
        
        // 构建参数集合（用于签名和加密）
        val params = mutableMapOf<String, String>()
        
        // 添加timestamp参数
        params["timestamp"] = System.currentTimeMillis().toString()

        when {
            method.equals("GET", ignoreCase = true) -> {
                // 处理GET请求参数
                originalRequest.url.queryParameterNames.forEach { name ->
                    val value = originalRequest.url.queryParameter(name)
                    // Existing sign and code parameters are left out so they are not encrypted
                    // into the new code, and a repeated query name contributes only its first
                    // value.
                    if (value != null && name != "sign" && name != "code") {
                        params[name] = value
                    }
                }
            }
            method.equals("POST", ignoreCase = true) -> {
                // 处理POST请求体
                val body = originalRequest.body
                if (body != null) {
                    val contentType = body.contentType()?.toString()
                    if (contentType?.contains("application/json")==true) {
                        // 处理JSON格式POST请求
                        val buffer = Buffer()
                        body.writeTo(buffer)
                        val bodyString = buffer.readUtf8()
                        if (bodyString.isNotEmpty()) {
                            try {
                                val jsonObject = JSONObject(bodyString)
                                val it = jsonObject.keys()
                                while (it.hasNext()) {
                                    val key = it.next()
                                    if (key != "sign" && key != "code") {
                                        // getString gives numbers and booleans as text, and if
                                        // parsing or a read fails, the fields copied so far are
                                        // kept.
                                        params[key] = jsonObject.getString(key)
                                    }
                                }
                            } catch (e: Exception) {
                                // JSON解析失败，忽略解析错误
                                System.err.println("JSON参数解析失败: ${e.message}")
                            }
                        }
                    }
                }
            }
        }
        
        // 加密参数（排除sign和code）
        val encryptedParams = encryptParams(params, securityCode)
        
        // 生成sign（对加密后的参数签名）
        val signParams = HashMap<String, String>().apply {
            // Only the ciphertext is signed, so the hashed text is
            // code=<ciphertext>&key=<securityCode>.
            put("code", encryptedParams)
        }
        val sign = MD5Util.sign(signParams, securityCode)
        
        // 构建新的请求
        val newRequest = if (method.equals("GET", ignoreCase = true)) {
            originalRequest.newBuilder().apply {
                val newUrl = originalRequest.url.newBuilder().apply {
                        // The original query parameters stay in the URL alongside these two.
                        addQueryParameter("code", encryptedParams)
                        addQueryParameter("sign", sign)
                }.build()
                url(newUrl)
            }.build()
        } else {
            originalRequest.newBuilder()
                .apply {
                        addHeader("code", encryptedParams)
                        addHeader("sign", sign)


                }
                .build()
        }
        return chain.proceed(newRequest)
    }


    /**
     * SecurityHelper.toQueryString sorts the keys and drops empty values before AES encryption.
     */
    fun encryptParams(params: Map<String, String>, securityCode: String): String {
        val queryString = SecurityHelper.toQueryString(params)
        return AESUtil.encrypt(queryString, securityCode)
    }
}
