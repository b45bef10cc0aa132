package com.pelnotec.app.security.security

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.util.TreeMap

/**
 * 请求安全辅助类：用于加密和签名 GET/POST 请求参数
 */
object RequestSecurityHelper {

    /**
     * GET 请求加密 + 签名
     * @param baseUrl 原始请求地址（不带查询字符串）
     * @param params 原始请求参数
     * @param securityCode 加密密钥
     * @return 完整的加密签名后的 URL
     */
    fun signGetRequest(baseUrl: String, params: Map<String, String>, securityCode: String): String {
        val paramMap = params.toMutableMap()
        paramMap["timestamp"] = System.currentTimeMillis().toString()
  
        // 1. 加密参数
        val encryptedParams = encryptParams(paramMap, securityCode)

        // 2. 生成签名（只对 code 签名）
        val signParams = mapOf("code" to encryptedParams)
        val sign = MD5Util.sign(signParams, securityCode)

        // 3. 构造新的 URL
        val url = baseUrl.toHttpUrlOrNull() ?: throw IllegalArgumentException("Invalid base URL")
        val builder = url.newBuilder()
            .addQueryParameter("code", encryptedParams)
            .addQueryParameter("sign", sign)
        return builder.build().toString()
    }

    /**
     * POST 表单请求加密 + 签名
     * @param builder 原始 Request.Builder，已设置好 URL
     * @param params 原始请求参数
     * @param securityCode 加密密钥
     * @return 修改后的 Request.Builder，包含加密签名后的表单体
     */
    fun signAndEncryptPostFormRequest(builder: Request.Builder, params: Map<String, String> , securityCode: String): Request.Builder {
        val paramMap = params.toMutableMap()
        paramMap["timestamp"] = System.currentTimeMillis().toString()

        // 1. 加密参数
        val encryptedParams = encryptParams(paramMap, securityCode)

        // 2. 生成签名（只对 code 签名）
        val signParams = mapOf("code" to encryptedParams)
        val sign = MD5Util.sign(signParams, securityCode)

        // 3. 构造只包含 code 和 sign 的表单体
        val formBuilder = FormBody.Builder()
        formBuilder.add("code", encryptedParams)
        formBuilder.add("sign", sign)

        return builder.post(formBuilder.build())
    }

    /**
     * POST JSON 请求加密 + 签名
     * @param builder 原始 Request.Builder，已设置好 URL
     * @param jsonParams 原始 JSON 参数（字符串）
     * @param securityCode 加密密钥
     * @return 修改后的 Request.Builder，包含加密签名后的 headers
     */
    fun signAndEncryptPostJsonRequest(builder: Request.Builder, jsonParams: String, securityCode: String): Request.Builder {

        val paramMap = parseJsonToMap(jsonParams).toMutableMap()
        paramMap["timestamp"] = System.currentTimeMillis().toString()

        // 1. 加密参数
        val encryptedParams = encryptParams(paramMap, securityCode)

        // 2. 生成签名（只对 code 签名）
        val signParams = mapOf("code" to encryptedParams)
        val sign = MD5Util.sign(signParams, securityCode)

        // 3. 构造只包含 code 和 sign 的 JSON 请求体，原始参数只在加密的 code 中
        val requestBody = RequestBody.create("application/json".toMediaType(),
            JSONObject(mapOf("code" to encryptedParams, "sign" to sign)).toString())

        // 4. 添加 code 和 sign 到 headers
        return builder
            .post(requestBody)
            .addHeader("code", encryptedParams)
            .addHeader("sign", sign)
    }

    /**
     * 加密所有非空参数
     */
    fun encryptParams(params: Map<String, String>, securityCode: String): String {
        val sortedParams = TreeMap<String, String>().apply {
            params.forEach { (key, value) ->
                if (value.isNotEmpty()) {
                    this[key] = value
                }
            }
        }
        val queryString = SecurityHelper.toQueryString(sortedParams)
        return AESUtil.encrypt(queryString, securityCode)
    }

    /**
     * 将 JSON 字符串转为 Map<String, String>
     */
    private fun parseJsonToMap(json: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        val jsonObject = JSONObject(json)
        for (key in jsonObject.keys()) {
            result[key] = jsonObject.getString(key)
        }
        return result
    }
}
