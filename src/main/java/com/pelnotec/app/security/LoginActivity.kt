/*
 * Checks the phone number, asks the server for an SMS code, then signs in with that code. Both
 * requests are signed, encrypted form posts under SECURITY_CODE. A 200 reply with user data sends
 * the user's fields to SharedPreferences, TokenManager and UserInfoManager. The public IP is then
 * stored when it can be fetched, and MainActivity replaces this screen. OkHttp callbacks run off
 * the main thread, so every UI change is posted with runOnUiThread.
 */
package com.pelnotec.app.security

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.pelnotec.app.security.security.RequestSecurityHelper

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * Sign in / register with phone number and SMS code; stores the user's data where the other
 * screens read it and opens MainActivity.
 */
class LoginActivity : AppCompatActivity() {
    private lateinit var phoneInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var getCodeButton: Button
    private lateinit var privacyCheckBox: CheckBox
    /**
     * Created in onCreate around the get-code button; onDestroy cancels its timer.
     */
    private lateinit var countdown: CodeCountdown

    /**
     * One client serves this screen's code, login and IP requests.
     */
    private val client = ApiConfig.newHttpClient()

    companion object {
        private const val TAG = "LoginActivity"
        private const val SECURITY_CODE = "YOUR_SECURITY_CODE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        phoneInput = findViewById(R.id.et_phone)
        codeInput = findViewById(R.id.et_code)
        getCodeButton = findViewById(R.id.btn_get_code)
        countdown = CodeCountdown(getCodeButton)
        privacyCheckBox = findViewById(R.id.cb_privacy_policy)

        // 获取验证码
        getCodeButton.setOnClickListener {
            val mobilePhone = phoneInput.text.toString().trim()
            // checkPhone shows its own toast for a bad number, so nothing else is needed here when
            // it fails.
            if (checkPhone(mobilePhone)) {
                getVerificationCode(mobilePhone)
            }
        }

        // 登录/注册
        findViewById<Button>(R.id.btn_login_register).setOnClickListener {
            val mobilePhone = phoneInput.text.toString().trim()
            val verificationCode = codeInput.text.toString().trim()
            // Checks run in order and stop at the first failure, so only one toast shows: phone,
            // then code, then the privacy checkbox. Login runs only when none of them matches.
            when {
                !checkPhone(mobilePhone) -> return@setOnClickListener
                verificationCode.isEmpty() -> {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                !privacyCheckBox.isChecked -> {
                    Toast.makeText(this, "请阅读并同意隐私条款", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            login(mobilePhone, verificationCode)
        }

        // 隐私条款
        findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }
    }

    /**
     * Returns true only for exactly 11 digits. E.g. 1380000001 (10 digits) gets the length toast,
     * and 1380000001a gets the format toast.
     */
    private fun checkPhone(mobilePhone: String): Boolean {
        when {
            mobilePhone.isEmpty() -> Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            mobilePhone.length != 11 -> Toast.makeText(this, "请输入11位手机号码", Toast.LENGTH_SHORT).show()
            !mobilePhone.matches(Regex("^\\d{11}$")) -> Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
            else -> return true
        }
        return false
    }

    private fun getVerificationCode(mobilePhone: String) {
        val params = mutableMapOf(
            "mobilePhone" to mobilePhone,
            "deviceBrand" to android.os.Build.BRAND,
            "deviceModel" to android.os.Build.MODEL
        )
        val requestBuilder = Request.Builder().url(ApiConfig.getApiUrl("/api/sms/code"))
        val request = RequestSecurityHelper.signAndEncryptPostFormRequest(requestBuilder, params, SECURITY_CODE).build()

        // 先锁定按钮，失败时恢复
        countdown.start()

        // The countdown is already running. Every failure path below calls reset so the user can
        // ask again at once, while a 200 reply leaves the button locked.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@LoginActivity, "网络请求失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    countdown.reset()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // The body string is read here, inside use, because the response is closed
                    // once use returns. The UI block only reads the status fields.
                    val responseBody = it.body?.string()
                    runOnUiThread {
                        try {
                            if (!it.isSuccessful || responseBody == null) {
                                // A non-2xx status or a missing body becomes an exception, so the
                                // catch block shows one failure toast and unlocks the button.
                                throw IOException(it.message)
                            }
                            // The raw ApiResponse class is enough here, since only code and
                            // message are read.
                            val codeResponse = Gson().fromJson(responseBody, ApiResponse::class.java)
                            Toast.makeText(this@LoginActivity, codeResponse.message, Toast.LENGTH_SHORT).show()
                            // The server's message is shown whatever the code, and only a non-200
                            // code unlocks the button early.
                            if (codeResponse.code != 200) {
                                countdown.reset()
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "获取验证码失败", e)
                            Toast.makeText(this@LoginActivity, "获取验证码失败: ${e.message}", Toast.LENGTH_SHORT).show()
                            countdown.reset()
                        }
                    }
                }
            }
        })
    }

    private fun login(mobilePhone: String, verificationCode: String) {
        val params = mutableMapOf(
            "mobilePhone" to mobilePhone,
            "verificationCode" to verificationCode,
            "deviceBrand" to android.os.Build.BRAND,
            "deviceModel" to android.os.Build.MODEL
        )
        val requestBuilder = Request.Builder().url(ApiConfig.getApiUrl("/api/appUser/login"))
        val request = RequestSecurityHelper.signAndEncryptPostFormRequest(requestBuilder, params, SECURITY_CODE).build()

        Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    // A network failure only shows a toast; the user stays on this screen and can
                    // try again.
                    Toast.makeText(this@LoginActivity, "网络请求失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val responseBody = it.body?.string()
                    runOnUiThread {
                        try {
                            if (!it.isSuccessful || responseBody == null) {
                                throw IOException(it.message)
                            }
                            // The typed token from ApiResponseTypes lets Gson build data as an
                            // AppUser rather than a generic map.
                            val loginResponse = Gson().fromJson<ApiResponse<AppUser>>(responseBody, ApiResponseTypes.APP_USER.type)
                            val appUser = loginResponse.data
                            // A 200 code with null data still counts as a failed login.
                            if (loginResponse.code == 200 && appUser != null) {
                                saveUserInfo(mobilePhone, appUser)
                                Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                                saveIpAndOpenMain(mobilePhone)
                            } else {
                                Toast.makeText(this@LoginActivity, "登录失败: ${loginResponse.message}", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "登录失败", e)
                            Toast.makeText(this@LoginActivity, "登录失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Writes the keys SplashActivity, MainActivity and the other screens read.
     */
    private fun saveUserInfo(mobilePhone: String, appUser: AppUser) {
        // Any value other than 1, null included, is stored as "0".
        val isCertification = if (appUser.isCertification == 1) "1" else "0"
        // login_free holds only the last signed-in phone. The user's own data goes to a file named
        // after that phone, e.g. user_info_13800000011.
        getSharedPreferences("login_free", MODE_PRIVATE).edit()
            .putString("mobile_phone", mobilePhone)
            .apply()
        getSharedPreferences("user_info_$mobilePhone", MODE_PRIVATE).edit()
            .putString("app_user_id", appUser.appUserId)
            .putString("securityCode", appUser.securityCode)
            .putString("equipment_id", appUser.equipmentId)
            .putString("is_certification", isCertification)
            .apply()
        // TokenManager is left untouched when the reply carries no token.
        appUser.token?.let { TokenManager.getInstance().setToken(it) }
        // UserInfoManager gets the same phone, id and certification flag in memory.
        UserInfoManager.getInstance().setMobilePhone(mobilePhone)
        UserInfoManager.getInstance().setAppUserId(appUser.appUserId)
        UserInfoManager.getInstance().setCertification(isCertification)
    }

    /**
     * Stores the public IP as a number under "code" when the IP service answers, then opens
     * MainActivity either way.
     */
    private fun saveIpAndOpenMain(mobilePhone: String) {
        // Everything in the callback is posted to the UI thread, since startActivity and finish
        // belong there.
        PublicIpAddressUtil.getPublicIpAsync(client) { ip ->
            runOnUiThread {
                try {
                    // A null ip skips the save, and any exception from the save is only logged, so
                    // MainActivity opens in every case.
                    if (ip != null) {
                        getSharedPreferences("user_info_$mobilePhone", MODE_PRIVATE).edit()
                            .putLong("code", PublicIpAddressUtil.ipToLong(ip.trim()))
                            .apply()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "保存IP失败: $ip", e)
                }
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                // finish takes the login screen off the back stack, so back from MainActivity does
                // not return here.
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a running countdown so its ticks no longer touch this screen's button after it is
        // destroyed.
        countdown.cancel()
    }
}
