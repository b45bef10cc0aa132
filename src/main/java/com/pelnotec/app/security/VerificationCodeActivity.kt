package com.pelnotec.app.security

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.pelnotec.app.security.security.RequestSecurityHelper

/**
 * 短信验证码确认页面：operation 为 logout 时，验证码通过后注销账号并清除本地数据
 */
class VerificationCodeActivity : BaseActivity() {
    private lateinit var codeInput: EditText
    private lateinit var getCodeButton: Button
    private var operation: String? = null
    private var mobilePhone: String? = null
    private var appUserId: String? = null
    private var securityCode: String? = null
    private lateinit var countdown: CodeCountdown

    companion object {
        private const val TAG = "VerificationCodeActivity"
    }

    data class CodeResponse(
        val code: Int,
        val message: String,
        val data: Any?
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_code)
        operation = intent.getStringExtra("operation")
        mobilePhone = UserInfoManager.getInstance().mobilePhone

        // 获取存储的安全码和用户ID
        val sharedPreferences = getSharedPreferences("user_info_$mobilePhone", MODE_PRIVATE)
        securityCode = sharedPreferences.getString("securityCode", null)
        appUserId = sharedPreferences.getString("app_user_id", null)

        codeInput = findViewById(R.id.et_code)
        getCodeButton = findViewById(R.id.get_code_button)
        countdown = CodeCountdown(getCodeButton)

        // 显示脱敏手机号
        val phone = mobilePhone
        if (!phone.isNullOrEmpty()) {
            findViewById<TextView>(R.id.phone_number_text).text = "手机号：${phone.replaceRange(3, 7, "****")}"
        }

        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            finish()
        }

        getCodeButton.setOnClickListener {
            if (mobilePhone.isNullOrEmpty() || securityCode == null) {
                Toast.makeText(this, "无法获取用户信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            getVerificationCode(mobilePhone!!)
        }

        findViewById<Button>(R.id.confirm_button).setOnClickListener {
            val verificationCode = codeInput.text.toString().trim()
            if (verificationCode.isEmpty()) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (appUserId == null || securityCode == null) {
                Toast.makeText(this, "无法获取用户信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (operation == "logout") {
                cancelAccount(verificationCode)
            }
        }
    }

    private fun newClient() = okhttp3.OkHttpClient.Builder()
        .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    private fun getVerificationCode(mobilePhone: String) {
        val url = ApiConfig.getApiUrl("/api/sms/code")

        val params = mutableMapOf(
            "mobilePhone" to mobilePhone,
            "deviceBrand" to android.os.Build.BRAND,
            "deviceModel" to android.os.Build.MODEL
        )

        val requestBuilder = okhttp3.Request.Builder()
            .url(url)
            .addHeader("token", getToken() ?: "")
        val request = RequestSecurityHelper.signAndEncryptPostFormRequest(
            requestBuilder,
            params,
            securityCode!!
        ).build()

        // 先开始倒计时，失败时恢复按钮
        countdown.start()

        newClient().newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                runOnUiThread {
                    Toast.makeText(this@VerificationCodeActivity, "网络请求失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    countdown.reset()
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                response.use {
                    val responseBody = it.body?.string()
                    if (it.isSuccessful && responseBody != null) {
                        try {
                            val codeResponse = com.google.gson.Gson().fromJson(responseBody, CodeResponse::class.java)
                            runOnUiThread {
                                Toast.makeText(this@VerificationCodeActivity, codeResponse.message, Toast.LENGTH_SHORT).show()
                                if (codeResponse.code != 200) {
                                    // 请求失败，停止倒计时
                                    countdown.reset()
                                }
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                Toast.makeText(this@VerificationCodeActivity, "解析响应数据失败", Toast.LENGTH_SHORT).show()
                                countdown.reset()
                            }
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@VerificationCodeActivity, "获取验证码失败: ${response.message}", Toast.LENGTH_SHORT).show()
                            countdown.reset()
                        }
                    }
                }
            }
        })
    }

    private fun cancelAccount(verificationCode: String) {
        val url = ApiConfig.getApiUrl("/api/appUser/cancel")

        val params = mutableMapOf(
            "appUserId" to appUserId!!,
            "verificationCode" to verificationCode,
            "deviceBrand" to android.os.Build.BRAND,
            "deviceModel" to android.os.Build.MODEL
        )

        val requestBuilder = okhttp3.Request.Builder()
            .url(url)
            .addHeader("token", getToken() ?: "")
        val request = RequestSecurityHelper.signAndEncryptPostFormRequest(
            requestBuilder,
            params,
            securityCode!!
        ).build()

        newClient().newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                Log.e(TAG, "注销请求失败", e)
                runOnUiThread {
                    Toast.makeText(this@VerificationCodeActivity, "网络请求失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                response.use {
                    val responseBody = it.body?.string()
                    if (it.isSuccessful && responseBody != null) {
                        try {
                            val codeResponse = com.google.gson.Gson().fromJson(responseBody, CodeResponse::class.java)
                            runOnUiThread {
                                if (codeResponse.code == 200) {
                                    Toast.makeText(this@VerificationCodeActivity, "账号已注销", Toast.LENGTH_SHORT).show()
                                    clearLocalUserData()
                                    val intent = Intent(this@VerificationCodeActivity, LoginActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                    finish()
                                } else {
                                    Toast.makeText(this@VerificationCodeActivity, "注销失败: ${codeResponse.message}", Toast.LENGTH_LONG).show()
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "解析响应数据失败", e)
                            runOnUiThread {
                                Toast.makeText(this@VerificationCodeActivity, "解析响应数据失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@VerificationCodeActivity, "注销失败: ${response.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * 清除 token、免登录手机号和该手机号的用户信息
     */
    private fun clearLocalUserData() {
        TokenManager.getInstance().clearToken()
        getSharedPreferences("login_free", MODE_PRIVATE).edit().clear().apply()
        getSharedPreferences("user_info_$mobilePhone", MODE_PRIVATE).edit().clear().apply()
        UserInfoManager.getInstance().setMobilePhone(null)
        UserInfoManager.getInstance().setAppUserId(null)
        UserInfoManager.getInstance().setCertification(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        countdown.cancel()
    }
}
