/*
 * Binds a game account to the signed-in user by collecting a game name, account, password, an
 * 11-digit phone number split over three boxes, and an SMS code. The get-code button first
 * validates input and posts to the verification endpoint. If that succeeds, SliderVerification is
 * launched through captchaLauncher, and an OK result triggers the SMS-code request and a 60-second
 * countdown. Submit validates every field and posts the bind request, then goes to MainActivity or
 * LoginActivity depending on the outcome. secretKey and appUserId, read in onCreate from per-phone
 * preferences, gate the requests, and every network callback returns to the UI thread before
 * touching views.
 */
package com.pelnotec.app.security

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import com.pelnotec.app.security.security.RequestSecurityHelper

class BindGameActivity : BaseActivity() {
    /**
     * All lateinit views are assigned in initViews, so anything reading them must run after that
     * call in onCreate, or it throws UninitializedPropertyAccessException.
     */
    private lateinit var gameNameInput: AutoCompleteTextView
    private lateinit var accountInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var phoneInput1: EditText
    private lateinit var phoneInput2: EditText
    private lateinit var phoneInput3: EditText
    private lateinit var verificationCodeInput: EditText
    /**
     * Assigned separately in onCreate, after initViews and before setupVerificationCodeButton
     * attaches its click listener.
     */
    private lateinit var getVerificationCodeButton: Button
    /**
     * Read from preferences under "securityCode" and passed as the key to RequestSecurityHelper
     * for the verification and bind requests; while it is null, both flows stop with a toast
     * before any request is built.
     */
    private var secretKey: String? = null
    /**
     * The logged-in user's phone from UserInfoManager; it names the preferences file and is sent
     * as "mobilePhone" in the bind request, separate from the reserved phone typed into the three
     * boxes.
     */
    private var mobilePhone: String? = null
    /**
     * Read from the same preferences file under "app_user_id"; submit refuses to proceed while it
     * is null.
     */
    private var appUserId: String? = null
    /**
     * Read and defaulted in onCreate; within this class it is only logged.
     */
    private var isCertification: String? = null  // 认证状态
    /**
     * Holds the timer from the latest startCountdown call so failure paths and onDestroy can
     * cancel it.
     */
    private var countdownTimer: CountDownTimer? = null
    /**
     * Keys are the names shown in the dropdown; values are the platform ids sent as "platform".
     * Lookups use the trimmed field text, so a typed name that doesn't exactly equal a key yields
     * null and is rejected.
     */
    private val gameNameIdMap = GamePlatformUtils.getGameNameIdMap()

    companion object {
        private const val TAG = "BindGameActivity"
        // Fixed key used instead of secretKey to sign the SMS-code request, which is sent without
        // a token header.
        private const val SECURITY_CODE = "YOUR_SECURITY_CODE"
    }

    /**
     * Gson target for the bind response; only code and message are read, and code 200 in the body
     * means the binding succeeded.
     */
    data class BindResponse(
        val code: Int,
        val message: String,
        val data: Any?
    )

    /**
     * Gson target for the verification response; code 200 in the body lets the flow continue to
     * the slider captcha.
     */
    data class VerificationResponse(
        val code: Int,
        val message: String,
        val data: Any?
    )

    /**
     * Gson target for the SMS-code response; its message is always shown, and any code other than
     * 200 stops the countdown.
     */
    data class CodeResponse(
        val code: Int,
        val message: String,
        val data: Any?
    )

    /**
     * Reads user state before building views, then wires buttons, and applies intent extras last
     * so they overwrite defaults set by initViews.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_game)
        mobilePhone = UserInfoManager.getInstance().mobilePhone
        // 获取认证状态，缺省为 "1"
        isCertification = UserInfoManager.getInstance().isCertification
        /**
         * A missing status is replaced with "1", and the default is written back to
         * UserInfoManager so later readers see the same value.
         */
        if (isCertification == null) {
            isCertification = "1"
            UserInfoManager.getInstance().isCertification = "1"
        }
        Log.d(TAG, "isCertification1: $isCertification")

        // 获取存储的安全码和用户ID
        val sharedPreferences = getSharedPreferences("user_info_$mobilePhone", MODE_PRIVATE)
        /**
         * The file name embeds mobilePhone; if it is null, Kotlin's template produces
         * "user_info_null", and both values are then likely null.
         */
        secretKey = sharedPreferences.getString("securityCode", null)
        appUserId = sharedPreferences.getString("app_user_id", null)
        
        // 初始化视图
        initViews()
        
        // 设置游戏名称下拉框
        setupGameNameDropdown()
        
        // 初始化验证码按钮
        getVerificationCodeButton = findViewById(R.id.get_verification_code_button)
        setupVerificationCodeButton()
        
        // 取消按钮
        findViewById<Button>(R.id.cancel_button).setOnClickListener {
            // Cancel reports RESULT_OK, the same as the back button, so the caller receives the
            // same result either way.
            setResult(RESULT_OK)
            finish()
        }
        
        // 提交按钮
        findViewById<Button>(R.id.submit_button).apply {
            setOnClickListener {
                // Disabling at once blocks a second tap from sending a duplicate bind. Every
                // validation failure and every network outcome except successful navigation calls
                // resetSubmitButton to enable it again.
                this.isEnabled = false
                this.alpha = 0.5f
                // 验证输入并提交
                submitGameBinding()
            }
        }
        
        // 返回按钮
        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }

        // 帮助按钮
        findViewById<ImageButton>(R.id.help_button).setOnClickListener {
            showHelpDialog()
        }
        /**
         * Must run after initViews, because it writes into and locks the fields that initViews
         * filled.
         */
        handleScanResult()
    }
    /**
     * Account precedence is account_value, then scan_result; either one locks the field, and with
     * neither the field stays as the layout set it. A non-empty platform_value is turned into a
     * display name, and only a non-empty name is filled and locked. Without platform_value, the
     * name field is made editable.
     */
    private fun handleScanResult(){
        val accountValue = intent.getStringExtra("account_value")
        val platformValue = intent.getStringExtra("platform_value")
        val scanResult = intent.getStringExtra("scan_result")
        val mobilePhoneValue = intent.getStringExtra("mobile_phoneValue")
        // 账号逻辑：有 account_value 优先用，否则用 scan_result，都没有就默认
        if (!accountValue.isNullOrEmpty()) {
            accountInput.setText(accountValue)
            accountInput.isEnabled = false
            accountInput.isFocusable = false
            accountInput.isClickable = false
            accountInput.isLongClickable = false
        } else if (!scanResult.isNullOrEmpty()) {
            accountInput.setText(scanResult)
            accountInput.isEnabled = false
            accountInput.isFocusable = false
            accountInput.isClickable = false
            accountInput.isLongClickable = false
        }

        // 游戏名称逻辑：有 platform_value 优先用，否则默认
        if (!platformValue.isNullOrEmpty()) {
            // If the platform id maps to an empty name, the game field is left unchanged rather
            // than unlocked.
            val gameName = GamePlatformUtils.getPlatformName(platformValue)
            if (gameName.isNotEmpty()) {
                gameNameInput.setText(gameName)
                gameNameInput.isEnabled = false
                gameNameInput.isFocusable = false
                gameNameInput.isClickable = false
                gameNameInput.isLongClickable = false
            }
        } else {
            gameNameInput.isEnabled = true
            gameNameInput.isFocusable = true
            gameNameInput.isClickable = true
            gameNameInput.isLongClickable = true
        }


        // 手机号逻辑（可选，如有则自动填充前3位和后4位并设置不可编辑）
        if (!mobilePhoneValue.isNullOrEmpty()) {
            Log.d(TAG, "mobile_phoneValue: $mobilePhoneValue")
            // 假设 mobilePhoneValue 是完整的11位手机号
            if (mobilePhoneValue.length >= 11) {
                val part1 = mobilePhoneValue.substring(0, 3)
                // setText here fires the watcher added in setupPhoneInputFocusListener; three
                // characters move focus to phoneInput2, which is the box left editable.
                phoneInput1.setText(part1)
                phoneInput1.isEnabled = false
                phoneInput1.isFocusable = false
                phoneInput1.isClickable = false
                phoneInput1.isLongClickable = false

                // The middle box is cleared and kept editable, so the user must supply those four
                // digits.
                phoneInput2.setText("")
                phoneInput2.isEnabled = true
                phoneInput2.isFocusable = true
                phoneInput2.isClickable = true
                phoneInput2.isLongClickable = true

                val part3 = mobilePhoneValue.substring(7, 11)
                phoneInput3.setText(part3)
                phoneInput3.isEnabled = false
                phoneInput3.isFocusable = false
                phoneInput3.isClickable = false
                phoneInput3.isLongClickable = false
            }
        }
    }

    /**
     * Binds the input views and pre-fills the phone boxes from the "mobile_phoneValue" extra
     * without locking them; handleScanResult later locks the filled parts.
     */
    private fun initViews() {
        gameNameInput = findViewById(R.id.game_name_input)
        accountInput = findViewById(R.id.account_input)
        passwordInput = findViewById(R.id.password_input)
        phoneInput1 = findViewById(R.id.phone_input_1)
        phoneInput2 = findViewById(R.id.phone_input_2)
        phoneInput3 = findViewById(R.id.phone_input_3)
        verificationCodeInput = findViewById(R.id.verification_code_input)

        // 填充手机号码（来自IntentExtra，如果有）
        val mobilePhoneValue = intent.getStringExtra("mobile_phoneValue")
        // Uses the same 0–3 and 7–11 split as handleScanResult. Anything shorter than 11
        // characters clears all three boxes.
        if (!mobilePhoneValue.isNullOrEmpty() && mobilePhoneValue.length >= 11) {
            val part1 = mobilePhoneValue.substring(0, 3)
            phoneInput1.setText(part1)
            phoneInput2.setText("")
            val part3 = mobilePhoneValue.substring(7, 11)
            phoneInput3.setText(part3)
        } else {
            phoneInput1.setText("")
            phoneInput2.setText("")
            phoneInput3.setText("")
        }
        
        // 设置手机号输入框焦点切换
        setupPhoneInputFocusListener()
    }
    
    /**
     * Moves focus forward once a box reaches exactly its expected length: 3 in the first box, 4 in
     * the middle. The last box has no watcher, and deleting back below the length never moves
     * focus back.
     */
    private fun setupPhoneInputFocusListener() {
        // 前3位输入完成后自动跳转到中间4位
        phoneInput1.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                if (s?.length == 3) {
                    phoneInput2.requestFocus()
                }
            }
        })
        
        // 中间4位输入完成后自动跳转到后4位
        phoneInput2.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                if (s?.length == 4) {
                    phoneInput3.requestFocus()
                }
            }
        })
    }

    private fun setupGameNameDropdown() {
        // Every key of gameNameIdMap becomes a dropdown entry; the platform ids themselves are
        // never displayed.
        val gameNames = gameNameIdMap.keys.toTypedArray() // 使用游戏名称作为显示文本

        // With an AutoCompleteTextView, ArrayAdapter's default filter matches entries whose text
        // starts with what was typed.
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, gameNames)
        gameNameInput.setAdapter(adapter)
    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast and returns: phone, then
     * account and game name, then platform lookup, then secretKey. No token check is made here;
     * verifyGameAccountBinding sends an empty token header if none exists.
     */
    private fun setupVerificationCodeButton() {
        getVerificationCodeButton.setOnClickListener {
            Log.d(TAG, "点击获取验证码按钮")
            val mobilePhone = getFullPhoneNumber().trim()
            Log.d(TAG, "手机号: $mobilePhone")
            when {
                mobilePhone.isEmpty() -> {
                    Log.w(TAG, "手机号为空")
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // For example, boxes "139", "00" and "1111" join to a 9-character string and stop
                // here.
                mobilePhone.length != 11 -> {
                    Log.w(TAG, "手机号长度不正确: ${mobilePhone.length}")
                    Toast.makeText(this, "请输入11位手机号码", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Reached only at length 11, so this catches non-digit characters, such as a
                // letter typed in one box.
                !mobilePhone.matches(Regex("^\\d{11}$")) -> {
                    Log.w(TAG, "手机号格式不正确")
                    Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }

            val gameAccount = accountInput.text.toString().trim()
            val gameName = gameNameInput.text.toString().trim()
            Log.d(TAG, "游戏账号: $gameAccount, 游戏名称: $gameName")
            when {
                gameAccount.isEmpty() -> {
                    Log.w(TAG, "游戏账号为空")
                    Toast.makeText(this, "请输入游戏账号", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                gameName.isEmpty() -> {
                    Log.w(TAG, "游戏名称为空")
                    Toast.makeText(this, "请选择游戏名称", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }

            // Converts the chosen display name to its platform id; a free-typed name not in the
            // map stops the flow.
            val gamePlatform = gameNameIdMap[gameName]
            if (gamePlatform == null) {
                Log.w(TAG, "无效的游戏名称: $gameName")
                Toast.makeText(this, "无效的游戏名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (secretKey == null) {
                Toast.makeText(this, "安全码不存在", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            Log.d(TAG, "开始验证绑定关系: platform=$gamePlatform, account=$gameAccount, phone=$mobilePhone")
            // 调用验证接口
                verifyGameAccountBinding(gamePlatform, gameAccount, mobilePhone)

        }
    }

    /**
     * Validates the fields in order and stops at the first failure with a toast, enabling submit
     * again each time. It then requires a known platform, appUserId, a token from the base class,
     * and secretKey before calling bindGameAccount with the non-null values.
     */
    private fun submitGameBinding() {
        val gameName = gameNameInput.text.toString().trim()
        val gameAccount = accountInput.text.toString().trim()
        val gamePassword = passwordInput.text.toString().trim()
        val reservedPhone = getFullPhoneNumber().trim()
        val verificationCode = verificationCodeInput.text.toString().trim()

        when {
            gameName.isEmpty() -> {
                Toast.makeText(this, "请选择游戏名称", Toast.LENGTH_SHORT).show()
                resetSubmitButton()
                return
            }
            gameAccount.isEmpty() -> {
                Toast.makeText(this, "请输入游戏账号", Toast.LENGTH_SHORT).show()
                resetSubmitButton()
                return
            }
            gamePassword.isEmpty() -> {
                Toast.makeText(this, "请输入游戏密码", Toast.LENGTH_SHORT).show()
                resetSubmitButton()
                return
            }
            reservedPhone.isEmpty() -> {
                Toast.makeText(this, "请输入预留手机号", Toast.LENGTH_SHORT).show()
                resetSubmitButton()
                return
            }
            reservedPhone.length != 11 -> {
                Toast.makeText(this, "请输入11位手机号码", Toast.LENGTH_SHORT).show()
                resetSubmitButton()
                return
            }
            // Reached only for an 11-character string, so this rejects non-digit characters.
            !reservedPhone.matches(Regex("^\\d{11}$")) -> {
                Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
                resetSubmitButton()
                return
            }
            verificationCode.isEmpty() -> {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                resetSubmitButton()
                return
            }
        }

        val platform = gameNameIdMap[gameName]
        if (platform == null) {
            Toast.makeText(this, "无效的游戏名称", Toast.LENGTH_SHORT).show()
            resetSubmitButton()
            return
        }
        if (appUserId == null) {
            Toast.makeText(this, "用户ID不存在", Toast.LENGTH_SHORT).show()
            resetSubmitButton()
            return
        }
        // getToken is called here and again in the bindGameAccount call; the !! there depends on
        // this check having passed.
        if (getToken() == null) {
            Toast.makeText(this, "用户未登录", Toast.LENGTH_SHORT).show()
            resetSubmitButton()
            return
        }
        if (secretKey == null) {
            Toast.makeText(this, "安全码不存在", Toast.LENGTH_SHORT).show()
            resetSubmitButton()
            return
        }

        // 调用绑定接口（传递token）
        bindGameAccount(appUserId!!, platform, gameAccount, gamePassword, reservedPhone, verificationCode, getToken()!!)
    }



    /**
     * Joins the three trimmed boxes without separators; "139" + "0000" + "1111" gives
     * "13900001111". Callers check only the combined length and digits, not how the digits are
     * split across the boxes.
     */
    private fun getFullPhoneNumber(): String {
        val part1 = phoneInput1.text.toString().trim()
        val part2 = phoneInput2.text.toString().trim()
        val part3 = phoneInput3.text.toString().trim()
        return part1 + part2 + part3
    }

    /**
     * Builds form parameters that include the device brand and model and the stored mobilePhone,
     * attaches the token header, and hands the builder to RequestSecurityHelper with secretKey.
     * Success requires both a 2xx HTTP status and a body code of 200.
     */
    private fun bindGameAccount(
        appUserId: String,
        platform: String,
        gameAccount: String,
        gamePassword: String,
        reservedPhone: String,
        verificationCode: String,
        token: String
    ) {
        val url = ApiConfig.getApiUrl("/api/userGameMapping/bind")

        // 构建请求体（POST参数）
        val params = mutableMapOf(
            "app_user_id" to appUserId,
            "platform" to platform,
            "gameAccount" to gameAccount,
            "gamePassword" to gamePassword,
            "reservedPhone" to reservedPhone,
            "mobilePhone" to mobilePhone!!,
            "verificationCode" to verificationCode,
            "deviceBrand" to android.os.Build.BRAND,
            "deviceModel" to android.os.Build.MODEL
        )

        val client = ApiConfig.newHttpClient()

        // 构建完整的POST请求
        val requestBuilder = okhttp3.Request.Builder()
            .url(url)
            .addHeader("token", token)  // Token放在Header中
        
        // The helper receives the builder and parameters and returns a builder, which is built
        // here into the final request.
        val request = RequestSecurityHelper.signAndEncryptPostFormRequest(
            requestBuilder,
            params,
            secretKey!!
        ).build()

        // 显示加载提示
        Toast.makeText(this, "正在绑定游戏账号...", Toast.LENGTH_SHORT).show()


        // 发送请求
        client.newCall(request).enqueue(object : okhttp3.Callback {
            // OkHttp calls this on a background thread, so view work is posted with runOnUiThread.
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                runOnUiThread {
                    // 请求失败，恢复按钮
                    resetSubmitButton()
                    Toast.makeText(this@BindGameActivity, "网络请求失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // use closes the response once the block ends; the body can be read as a string
                // only once, so it is read here a single time.
                response.use {
                    val responseBody = it.body?.string()
                    if (it.isSuccessful && responseBody != null) {
                        try {
                            val gson = com.google.gson.Gson()
                            // A malformed body makes Gson throw, which lands in the catch below
                            // and re-enables submit.
                            val bindResponse = gson.fromJson(responseBody, BindResponse::class.java)
                            runOnUiThread {
                                if (bindResponse.code == 200) {
                                    // 绑定成功
                                    Toast.makeText(this@BindGameActivity, "游戏账号绑定成功", Toast.LENGTH_SHORT).show()
                                    // 跳转到主界面并清空返回栈
                                    val intent = Intent(this@BindGameActivity, MainActivity::class.java)
                                    // CLEAR_TOP with NEW_TASK brings MainActivity to the front and
                                    // clears activities above it; finish removes this screen as
                                    // well.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                    finish()
                                } else {
                                    // 绑定失败
                                    resetSubmitButton()
                                    Toast.makeText(this@BindGameActivity, "绑定失败: ${bindResponse.message}", Toast.LENGTH_SHORT).show()
                                }
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                // 解析失败，恢复按钮
                                resetSubmitButton()
                                Toast.makeText(this@BindGameActivity, "解析响应数据失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        runOnUiThread {
                            // This branch handles a non-2xx status or a missing body. HTTP 200
                            // here means the body was missing and is shown as a bind failure; any
                            // other status, such as 401 or 500, is treated as an expired login and
                            // sends the user to LoginActivity.
                            if(response.code == 200){
                                // 请求失败
                                resetSubmitButton()
                                Toast.makeText(this@BindGameActivity, "绑定失败: ${response.message}", Toast.LENGTH_SHORT).show()
                            }else{
                                resetSubmitButton()
                                Toast.makeText(this@BindGameActivity, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show()
                                val intent = Intent(this@BindGameActivity, LoginActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                                finish()
                            }

                        }
                    }
                }
            }
        })
    }

    /**
     * Posts platform, account, reserved phone and device info, signed with secretKey, with the
     * token header set to an empty string if there is no token. This flow never disables any
     * button, so the get-code button can be pressed again while a request is pending.
     */
    private fun verifyGameAccountBinding(gamePlatform: String, gameAccount: String, reservedPhone: String) {
        val url = ApiConfig.getApiUrl("/api/userGameMapping/verification")
        Log.d(TAG, "验证绑定关系请求URL: $url")

        // 构建请求体（POST参数）
        val params = mutableMapOf(
            "platform" to gamePlatform,
            "gameAccount" to gameAccount,
            "reservedPhone" to reservedPhone,
            "deviceBrand" to android.os.Build.BRAND,
            "deviceModel" to android.os.Build.MODEL
        )
        Log.d(TAG, "请求参数: $params")

        val client = ApiConfig.newHttpClient()

        // 构建完整的POST请求
        val requestBuilder = okhttp3.Request.Builder()
            .url(url)
            .addHeader("token", getToken() ?: "")  // Token放在Header中

        Log.d(TAG, "开始构建签名加密请求")
        
        val request = RequestSecurityHelper.signAndEncryptPostFormRequest(
            requestBuilder,
            params,
            secretKey!!
        ).build()

        Log.d(TAG, "请求构建完成，准备发送")
        // 显示加载提示
        Toast.makeText(this, "正在验证绑定关系...", Toast.LENGTH_SHORT).show()

        Log.d(TAG, "发起网络请求...")

        // 发送请求
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                Log.e(TAG, "验证绑定关系请求失败", e)
                runOnUiThread {
                    Toast.makeText(this@BindGameActivity, "网络请求失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                Log.d(TAG, "收到响应: code=${response.code}, successful=${response.isSuccessful}")
                response.use {
                    val responseBody = it.body?.string()
                    Log.d(TAG, "响应内容: $responseBody")
                    if (it.isSuccessful && responseBody != null) {
                        try {
                            val gson = com.google.gson.Gson()
                            val verificationResponse = gson.fromJson(responseBody, VerificationResponse::class.java)
                            runOnUiThread {
                                if (verificationResponse.code == 200) {
                                    Log.d(TAG, "游戏账号与手机号绑定关系验证成功")
                                    // 验证通过，显示滑块验证界面
                                    val sliderIntent = Intent(this@BindGameActivity, SliderVerification::class.java)
                                    // The slider screen's result comes back through
                                    // captchaLauncher, which continues to the SMS-code request.
                                    captchaLauncher.launch(sliderIntent)
                                } else {
                                    Log.w(TAG, "验证失败: ${verificationResponse.message}")
                                    // 验证失败，显示服务端返回的提示
                                    Toast.makeText(this@BindGameActivity, "验证失败: ${verificationResponse.message}", Toast.LENGTH_LONG).show()
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "解析响应数据失败", e)
                            runOnUiThread {
                                Toast.makeText(this@BindGameActivity, "解析响应数据失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        Log.w(TAG, "请求不成功: ${response.message}")
                        runOnUiThread {
                            // Covers both a non-2xx status and a missing body; unlike the bind
                            // flow, this path never redirects to login.
                            Toast.makeText(this@BindGameActivity, "验证绑定关系失败: ${response.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Registered as a property initializer so registration happens before the activity is started,
     * as the Activity Result API requires. On RESULT_OK, the phone is re-read from the boxes at
     * that moment, so edits made during the captcha are used.
     */
    private val captchaLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // 验证成功，获取完整的手机号
            val phoneNumber = getFullPhoneNumber().trim()
            // 继续获取验证码
            getVerificationCode(phoneNumber, result.data?.getStringExtra("captchaVerifyParam"))
        } else {
            // 用户取消或验证失败
            Log.d(TAG, "Captcha verification cancelled or failed")
            // Any non-OK result, including the user backing out of the slider screen, ends the
            // flow here without requesting a code.
            Toast.makeText(this, "验证已取消或失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Signed with SECURITY_CODE and sent without a token header. The countdown starts before the
     * request, so the button is disabled immediately. Any failure cancels the timer and restores
     * the button; a body code of 200 lets the countdown run to the end.
     */
    private fun getVerificationCode(mobilePhone: String, captchaVerifyParam: String?) {
        val url = ApiConfig.getApiUrl("/api/sms/bdcode")

        val params = mutableMapOf(
            "mobilePhone" to mobilePhone,
            "deviceBrand" to android.os.Build.BRAND,
            "deviceModel" to android.os.Build.MODEL
        )
        println("captchaVerifyParam params: $captchaVerifyParam")
        // The captcha parameter is added only when present; otherwise the request carries only the
        // phone number and device fields.
        if (captchaVerifyParam != null) {
            params["captchaVerifyParam"] = captchaVerifyParam

        }

        val client = ApiConfig.newHttpClient()

        // 构建完整的POST请求
        val requestBuilder = okhttp3.Request.Builder()
            .url(url)
        val request = RequestSecurityHelper.signAndEncryptPostFormRequest(
            requestBuilder,
            params,
            SECURITY_CODE
        ).build()

        // Started before enqueueing so the button is already disabled if the user taps again while
        // the request is in flight.
        startCountdown()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                runOnUiThread {
                    Toast.makeText(this@BindGameActivity, "网络请求失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    countdownTimer?.cancel()
                    resetGetCodeButton()
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                response.use {
                    val responseBody = it.body?.string()
                    if (it.isSuccessful && responseBody != null) {
                        try {
                            val gson = com.google.gson.Gson()
                            val codeResponse = gson.fromJson(responseBody, CodeResponse::class.java)
                            runOnUiThread {
                                // The server's message is shown for both success and failure
                                // codes.
                                Toast.makeText(this@BindGameActivity, codeResponse.message, Toast.LENGTH_SHORT).show()
                                if (codeResponse.code != 200) {
                                    // 请求失败，停止倒计时
                                    countdownTimer?.cancel()
                                    resetGetCodeButton()
                                }
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                Toast.makeText(this@BindGameActivity, "解析响应数据失败", Toast.LENGTH_SHORT).show()
                                countdownTimer?.cancel()
                                resetGetCodeButton()
                            }
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@BindGameActivity, "获取验证码失败: ${response.message}", Toast.LENGTH_SHORT).show()
                            countdownTimer?.cancel()
                            resetGetCodeButton()
                        }
                    }
                }
            }
        })
    }

    /**
     * Disables the button, turns it grey, and counts down from 60000 ms in 1000 ms ticks. Each
     * tick shows whole seconds rounded down, so 59400 ms left shows "59秒". When the timer
     * finishes, resetGetCodeButton runs.
     */
    private fun startCountdown() {
        getVerificationCodeButton.isEnabled = false
        getVerificationCodeButton.backgroundTintList = getColorStateList(R.color.grey_500)

        // Replaces any previous timer reference; the button stays disabled while this timer runs.
        countdownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = (millisUntilFinished / 1000).toInt()
                getVerificationCodeButton.text = "${seconds}秒"
            }

            override fun onFinish() {
                resetGetCodeButton()
            }
        }
        countdownTimer?.start()
    }

    /**
     * Restores the enabled state, label and orange tint that startCountdown changed; it is called
     * from onFinish and from every failure path of the code request.
     */
    private fun resetGetCodeButton() {
        getVerificationCodeButton.isEnabled = true
        getVerificationCodeButton.text = "获取验证码"
        getVerificationCodeButton.backgroundTintList = getColorStateList(R.color.orange_500)
    }

    /**
     * Looks the button up by id on each call instead of keeping a field, then restores it to
     * enabled and full opacity.
     */
    private fun resetSubmitButton() {
        findViewById<Button>(R.id.submit_button).apply {
            this.isEnabled = true
            this.alpha = 1.0f
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks and onFinish from updating the button after the activity
        // is destroyed.
        countdownTimer?.cancel()
    }

    /**
     * Opens GamePlatformHelpActivity on top of this screen; nothing here waits for a result from
     * it.
     */
    private fun showHelpDialog() {
        val intent = Intent(this, GamePlatformHelpActivity::class.java)
        startActivity(intent)
    }
}
