/*
 * Confirms an account operation with an SMS code. The phone comes from UserInfoManager, and
 * securityCode and the user id from that phone's preferences. Both the code request and the
 * confirm request go through BaseActivity.postSigned. For the logout operation the account is
 * deleted on the server, then the local sign-in is cleared and LoginActivity opens as a new task.
 */
package com.pelnotec.app.security

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_code)
        operation = intent.getStringExtra("operation")
        mobilePhone = UserInfoManager.getInstance().mobilePhone

        // 获取存储的安全码和用户ID
        val sharedPreferences = getSharedPreferences("user_info_$mobilePhone", MODE_PRIVATE)
        // Both values are read once here, and the buttons below check them before sending
        // anything.
        securityCode = sharedPreferences.getString("securityCode", null)
        appUserId = sharedPreferences.getString("app_user_id", null)

        codeInput = findViewById(R.id.et_code)
        getCodeButton = findViewById(R.id.get_code_button)
        countdown = CodeCountdown(getCodeButton)

        // 显示脱敏手机号
        val phone = mobilePhone
        if (!phone.isNullOrEmpty()) {
            // E.g. 13800000014 shows 138****0014.
            findViewById<TextView>(R.id.phone_number_text).text = "手机号：${phone.replaceRange(3, 7, "****")}"
        }

        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            finish()
        }

        getCodeButton.setOnClickListener {
            // The !! below relies on this phone check, and getVerificationCode relies on the
            // securityCode check.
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
            // Both are checked here because cancelAccount uses appUserId and securityCode with !!.
            if (appUserId == null || securityCode == null) {
                Toast.makeText(this, "无法获取用户信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Only the logout operation sends a request; for any other value the confirm button
            // does nothing after the checks.
            if (operation == "logout") {
                cancelAccount(verificationCode)
            }
        }
    }

    private fun getVerificationCode(mobilePhone: String) {
        val params = mapOf(
            "mobilePhone" to mobilePhone,
            "deviceBrand" to android.os.Build.BRAND,
            "deviceModel" to android.os.Build.MODEL
        )
        // 先开始倒计时，失败时恢复按钮
        countdown.start()
        // The error callback shows the server's or network message as it is and unlocks the
        // button. Success keeps the countdown running.
        postSigned("/api/sms/code", params, securityCode!!, { message ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }, { message ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            countdown.reset()
        })
    }

    private fun cancelAccount(verificationCode: String) {
        val params = mapOf(
            "appUserId" to appUserId!!,
            "verificationCode" to verificationCode,
            "deviceBrand" to android.os.Build.BRAND,
            "deviceModel" to android.os.Build.MODEL
        )
        // Local data is cleared only after the server confirms. CLEAR_TASK with NEW_TASK removes
        // every earlier screen, so back cannot return to a signed-in screen.
        postSigned("/api/appUser/cancel", params, securityCode!!, {
            Toast.makeText(this, "账号已注销", Toast.LENGTH_SHORT).show()
            clearLocalUserData()
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }, { message ->
            Log.e(TAG, "注销失败: $message")
            Toast.makeText(this, "注销失败: $message", Toast.LENGTH_LONG).show()
        })
    }

    /**
     * 清除 token、免登录手机号和该手机号的用户信息
     */
    private fun clearLocalUserData() {
        // Clears what LoginActivity.saveUserInfo wrote: the token, the login_free phone, the
        // per-phone file and UserInfoManager's three fields.
        TokenManager.getInstance().clearToken()
        getSharedPreferences("login_free", MODE_PRIVATE).edit().clear().apply()
        // mobilePhone still holds the phone at this point, so the matching per-phone file is the
        // one cleared.
        getSharedPreferences("user_info_$mobilePhone", MODE_PRIVATE).edit().clear().apply()
        UserInfoManager.getInstance().setMobilePhone(null)
        UserInfoManager.getInstance().setAppUserId(null)
        UserInfoManager.getInstance().setCertification(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any running countdown so it no longer updates the button after the screen is
        // destroyed.
        countdown.cancel()
    }
}
