package com.pelnotec.app.security

import androidx.appcompat.app.AppCompatActivity
import com.pelnotec.app.security.security.RequestSecurityHelper

/**
 * The screens that talk to the server as the signed-in user; getToken() is TokenManager's token.
 */
open class BaseActivity : AppCompatActivity() {
    fun getToken(): String? = TokenManager.getInstance().getToken()

    /**
     * Posts the form signed with the user's securityCode and the token header; on the main thread,
     * onSuccess gets the server's message on code 200, onError any other message or failure.
     */
    protected fun postSigned(path: String, params: Map<String, String>, securityCode: String, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        val client = ApiConfig.newHttpClient()
        val requestBuilder = okhttp3.Request.Builder()
            .url(ApiConfig.getApiUrl(path))
            .addHeader("token", getToken() ?: "")
        val request = RequestSecurityHelper.signAndEncryptPostFormRequest(requestBuilder, params, securityCode).build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                runOnUiThread { onError("网络请求失败: ${e.message}") }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                response.use {
                    val responseBody = it.body?.string()
                    val result = try {
                        if (it.isSuccessful && responseBody != null)
                            com.google.gson.Gson().fromJson(responseBody, ApiResponse::class.java)
                        else null
                    } catch (e: Exception) {
                        null
                    }
                    runOnUiThread {
                        when {
                            result == null -> onError(response.message.ifEmpty { "${response.code}" })
                            result.code == 200 -> onSuccess(result.message ?: "")
                            else -> onError(result.message ?: "")
                        }
                    }
                }
            }
        })
    }
}
