/*
 * Collects a name and an 18-character ID number (entered twice), checks them locally, and posts
 * them to the real-name authentication endpoint. onCreate reads the phone number from
 * UserInfoManager and uses it to open a per-phone SharedPreferences file holding app_user_id and
 * securityCode, which submitAuth and authenticateRealName later rely on. A submit clears old
 * errors, runs validateInput, checks the user id and token, then sends an asynchronous OkHttp
 * call. A body code of 200 marks the user certified in memory and in that same preferences file,
 * then finishes with RESULT_OK; back and cancel finish with RESULT_CANCELED.
 */
package com.pelnotec.app.security

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.pelnotec.app.security.security.RequestSecurityHelper

class RealNameAuthActivity : BaseActivity() {
    private lateinit var nameInput: EditText
    private lateinit var idCardInput: EditText
    private lateinit var confirmIdCardInput: EditText
    
    private lateinit var nameErrorText: TextView
    private lateinit var idCardErrorText: TextView
    private lateinit var confirmIdCardErrorText: TextView


    /**
     * Null until onCreate fills them; a null mobilePhone still yields a file name, since Kotlin
     * interpolates null as the text "null".
     */
    private var mobilePhone: String? = null
    private var appUserId: String? = null
    private var securityCode: String? = null

    /**
     * initViews must run before setupFocusAndKeyboard, because the latter touches the lateinit
     * nameInput and would throw UninitializedPropertyAccessException otherwise.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_real_name_auth)
        
        // 设置窗口软键盘模式
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        
        // 获取用户信息
        mobilePhone = UserInfoManager.getInstance().mobilePhone
        
        // 初始化视图
        initViews()
        
        // 设置键盘处理
        setupFocusAndKeyboard()
        
        // 从SharedPreferences获取用户ID和安全码
        val sharedPrefs = getSharedPreferences("user_info_${mobilePhone}", Context.MODE_PRIVATE)
        // Either value is null when the key is missing; a null appUserId blocks submission, while
        // a null securityCode selects the plain form request.
        appUserId = sharedPrefs.getString("app_user_id", null)
        securityCode = sharedPrefs.getString("securityCode", null)

        // 返回按钮点击事件
        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        // 取消按钮点击事件
        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        // 提交按钮点击事件
        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            submitAuth()
        }
    }

    private fun initViews() {
        nameInput = findViewById(R.id.et_name)
        idCardInput = findViewById(R.id.et_id_card)
        confirmIdCardInput = findViewById(R.id.et_confirm_id_card)

        
        // 错误提示文本
        nameErrorText = findViewById(R.id.name_error_text)
        idCardErrorText = findViewById(R.id.id_card_error_text)
        confirmIdCardErrorText = findViewById(R.id.confirm_id_card_error_text)
    }

    private fun setupFocusAndKeyboard() {
        // 自动获取第一个输入框的焦点并显示键盘
        nameInput.requestFocus()
        
        // 通过post延迟显示键盘，确保布局加载完成
        nameInput.post {
            // Runs inside post so the input is attached to a window before the keyboard is asked
            // for.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(nameInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        }
    }
    
    /**
     * Trims all three inputs first, so leading or trailing spaces neither fail the regex nor cause
     * a mismatch.
     */
    private fun submitAuth() {
        val name = nameInput.text.toString().trim()
        val idCard = idCardInput.text.toString().trim()
        val confirmIdCard = confirmIdCardInput.text.toString().trim()
        
        // 清除之前的错误提示
        hideAllErrors()
        
        // Validation runs before the user-id and token checks, so field errors appear even when
        // the user id is missing.
        if (validateInput(name, idCard, confirmIdCard)) {
            if (appUserId == null) {
                Toast.makeText(this, "用户ID不存在", Toast.LENGTH_SHORT).show()
                return
            }
            val token = getToken()
            if (token == null) {
                Toast.makeText(this, "用户未登录", Toast.LENGTH_SHORT).show()
                return
            }
            
            // 調用認證API
            authenticateRealName(name, idCard, appUserId!!, token)
        }
    }
    
    /**
     * Only builds and enqueues the request; the outcome arrives later through the callback, after
     * this method has returned.
     */
    private fun authenticateRealName(name: String, idCard: String, appUserId: String, token: String) {
        val url = ApiConfig.getApiUrl("/api/realNameAuth/authenticate")

        // 准备要签名的参数
        val params = mutableMapOf<String, String>(
            "name" to name,
            "idCode" to idCard,
            "app_user_id" to appUserId,
            "deviceBrand" to android.os.Build.BRAND,
            "deviceModel" to android.os.Build.MODEL
        )

        // The params map also carries the device brand and model, but only the signed branch below
        // uses it.
        val client = ApiConfig.newHttpClient()

        val requestBuilder = okhttp3.Request.Builder()
            .url(url)
            .addHeader("token", token)

        // With a securityCode, the builder, params and code go to RequestSecurityHelper and its
        // result is built; without one, a plain form sends only name, idCode and app_user_id.
        val request = if (securityCode != null) {
            // 使用安全增强请求
            RequestSecurityHelper.signAndEncryptPostFormRequest(
                requestBuilder,
                params,
                securityCode!!
            ).build()
        } else {
            // 无安全码时使用普通表单请求
            requestBuilder
                .post(okhttp3.FormBody.Builder()
                    .add("name", name)
                    .add("idCode", idCard)
                    .add("app_user_id", appUserId)
                    .build())
                .build()
        }

        // OkHttp invokes these callbacks off the main thread, so every Toast and finish is wrapped
        // in runOnUiThread.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                runOnUiThread {
                    Toast.makeText(this@RealNameAuthActivity, "网络请求失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // use closes the response on every path, including when parsing throws.
                response.use {
                    // The body can be read only once, so it is kept as a string before it is
                    // parsed.
                    val responseBody = response.body?.string()

                    if (response.isSuccessful && responseBody != null) {
                        try {
                            // Malformed JSON throws here and lands in the catch below, which shows
                            // a parse-failure message.
                            val authResponse = Gson().fromJson(responseBody, AuthResponse::class.java)
                            runOnUiThread {
                                // HTTP success alone is not enough; for example, HTTP 200 with a
                                // body code of 500 shows the server's message and keeps the screen
                                // open.
                                if (authResponse.code == 200) {
                                    Toast.makeText(this@RealNameAuthActivity, "实名认证成功，请继续进行游戏绑定", Toast.LENGTH_SHORT).show()

                                    // The in-memory flag is what ScanHandler checks, so the next
                                    // scan goes straight to game binding.
                                    UserInfoManager.getInstance().isCertification = "1"

                                    mobilePhone?.let {
                                        // Uses the same per-phone file name as onCreate, so the
                                        // flag sits beside app_user_id and securityCode.
                                        val prefs = getSharedPreferences("user_info_${it}", Context.MODE_PRIVATE)
                                        prefs.edit().putString("is_certification", "1").apply()
                                    }

                                    // 设置结果并返回
                                    setResult(RESULT_OK)
                                    finish()
                                } else {
                                    Toast.makeText(this@RealNameAuthActivity, authResponse.message, Toast.LENGTH_SHORT).show()
                                }
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                Toast.makeText(this@RealNameAuthActivity, "解析响应数据失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        runOnUiThread {
                            // Reached for non-2xx statuses or a null body, and shows the HTTP
                            // reason phrase.
                            Toast.makeText(this@RealNameAuthActivity, "实名认证失败: ${response.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }
    
    /**
     * Gson fills this from the response JSON; only code and message are read.
     */
    data class AuthResponse(val code: Int, val message: String, val data: Any?)
    
    /**
     * Checks every field without stopping at the first failure, so an empty name plus a mismatched
     * confirmation shows two errors at once.
     */
    private fun validateInput(name: String, idCard: String, confirmIdCard: String): Boolean {
        var isValid = true
        
        // 验证姓名
        if (name.isEmpty()) {
            showNameError(getString(R.string.name_required))
            isValid = false
        }
        
        // 验证身份证号
        if (idCard.isEmpty()) {
            showIdCardError(getString(R.string.id_card_required))
            isValid = false
        } else if (!isValidIdCard(idCard)) {
            showIdCardError(getString(R.string.invalid_id_card))
            isValid = false
        }
        
        // 验证确认身份证号
        if (confirmIdCard.isEmpty()) {
            showConfirmIdCardError(getString(R.string.confirm_id_card_required))
            isValid = false
        } else if (idCard != confirmIdCard) {
            showConfirmIdCardError(getString(R.string.id_card_mismatch))
            isValid = false
        }
        

        
        return isValid
    }
    
    private fun isValidIdCard(idCard: String): Boolean {
        // 简单的18位身份证号验证
        return idCard.matches(Regex("^\\d{17}[\\dXx]$"))
    }
    
    private fun showNameError(message: String) {
        nameErrorText.text = message
        nameErrorText.visibility = View.VISIBLE
    }
    
    private fun showIdCardError(message: String) {
        idCardErrorText.text = message
        idCardErrorText.visibility = View.VISIBLE
    }
    
    private fun showConfirmIdCardError(message: String) {
        confirmIdCardErrorText.text = message
        confirmIdCardErrorText.visibility = View.VISIBLE
    }
    
    /**
     * Called before each validation so that errors from an earlier attempt do not linger.
     */
    private fun hideAllErrors() {
        nameErrorText.visibility = View.GONE
        idCardErrorText.visibility = View.GONE
        confirmIdCardErrorText.visibility = View.GONE
    }
    
    companion object {
        private const val TAG = "RealNameAuthActivity"
    }
}
