/*
 * Reads the game account and platform from the starting intent. The user's phone comes from
 * UserInfoManager, and the user id and securityCode from that phone's preferences. The user then
 * requests an SMS code and confirms the unbind. Both requests go through BaseActivity.postSigned,
 * signed with that securityCode, so their callbacks run on the UI thread.
 */
package com.pelnotec.app.security

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

/**
 * Unbinds one game account after an SMS code sent to the user's phone; started by GameItemAdapter
 * for result (request code 1002) and finishes with RESULT_OK and unbind_success=true.
 */
class UnbindVerificationActivity : BaseActivity() {
    private lateinit var codeInput: EditText
    private lateinit var getCodeButton: Button
    private var gameAccount: String? = null
    private var platform: String? = null
    private var mobilePhone: String? = null
    private var appUserId: String? = null
    private var secretKey: String? = null
    private lateinit var countdown: CodeCountdown

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unbind_verification)

        gameAccount = intent.getStringExtra("game_account")
        platform = intent.getStringExtra("platform")
        mobilePhone = UserInfoManager.getInstance().mobilePhone
        // Opens the per-phone file that LoginActivity.saveUserInfo writes, so securityCode and
        // app_user_id come from the last sign-in with this phone.
        val sharedPreferences = getSharedPreferences("user_info_$mobilePhone", MODE_PRIVATE)
        secretKey = sharedPreferences.getString("securityCode", null)
        appUserId = sharedPreferences.getString("app_user_id", null)

        findViewById<TextView>(R.id.game_account_text).text = "游戏账号：$gameAccount"
        findViewById<TextView>(R.id.platform_text).text = "游戏平台：$platform"
        val phone = mobilePhone ?: ""
        // Only an 11-character number is masked, e.g. 13800000011 shows 138****0011; any other
        // length is shown as it is.
        findViewById<TextView>(R.id.phone_number_text).text =
            "手机号：${if (phone.length == 11) phone.replaceRange(3, 7, "****") else phone}"

        codeInput = findViewById(R.id.et_code)
        getCodeButton = findViewById(R.id.get_code_button)
        countdown = CodeCountdown(getCodeButton)
        getCodeButton.setOnClickListener { getVerificationCode() }
        findViewById<Button>(R.id.confirm_button).setOnClickListener { unbind() }
        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun getVerificationCode() {
        // Without a phone or a key no request is sent and the countdown does not start.
        if (mobilePhone.isNullOrEmpty() || secretKey == null) {
            Toast.makeText(this, "无法获取用户信息", Toast.LENGTH_SHORT).show()
            return
        }
        val params = mapOf(
            "mobilePhone" to mobilePhone!!,
            "deviceBrand" to android.os.Build.BRAND,
            "deviceModel" to android.os.Build.MODEL
        )
        // The countdown starts before the reply arrives. Only the error callback resets it, so
        // after a code is sent the button stays locked for the full 60 seconds.
        countdown.start()
        postSigned("/api/sms/code", params, secretKey!!, { message ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }, { message ->
            Toast.makeText(this, "获取验证码失败: $message", Toast.LENGTH_SHORT).show()
            countdown.reset()
        })
    }

    private fun unbind() {
        val code = codeInput.text.toString().trim()
        if (code.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            return
        }
        // platformId comes from the platform name in the intent. If it or any stored value is
        // null, no request is sent.
        val platformId = GamePlatformUtils.getPlatformId(platform ?: "")
        if (platformId == null || gameAccount == null || appUserId == null || secretKey == null) {
            Toast.makeText(this, "无法获取解绑信息", Toast.LENGTH_SHORT).show()
            return
        }
        val params = mapOf(
            "appUserId" to appUserId!!,
            "platform" to platformId.toString(),
            "gameAccount" to gameAccount!!,
            "verificationCode" to code,
            "deviceBrand" to android.os.Build.BRAND,
            "deviceModel" to android.os.Build.MODEL
        )
        // The success callback ignores the server message; the calling screen learns of the unbind
        // only through the result intent.
        postSigned("/api/userGameMapping/unbind", params, secretKey!!, {
            Toast.makeText(this, "解绑成功", Toast.LENGTH_SHORT).show()
            setResult(RESULT_OK, Intent().putExtra("unbind_success", true))
            finish()
        }, { message ->
            Toast.makeText(this, "解绑失败: $message", Toast.LENGTH_SHORT).show()
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any running countdown so it no longer updates the button after the screen is
        // destroyed.
        countdown.cancel()
    }
}
