/*
 * Shows the signed-in user's account screen: masked phone number, certification status,
 * registration time, serial number and device ID, above a fixed menu of actions. onCreate builds
 * the views and calls getUserInfo, which reads the stored user ID and security code and passes
 * them to fetchUserInfoFromServer. That method sends an asynchronous OkHttp request, and its
 * callback moves UI work back to the main thread through runOnUiThread. The field isCertification
 * is shared by the status text, the menu row and the click handler, and it is rewritten after a
 * server reply or a successful certification. The network call is kept in userInfoCall so that
 * onDestroy can cancel it.
 */
package com.pelnotec.app.security

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pelnotec.app.security.security.RequestSecurityHelper
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response

/**
 * Each lateinit field below is assigned in onCreate, so nothing may read these fields before
 * onCreate has run.
 */
class UserInfoActivity : BaseActivity() {

    companion object {
        private const val TAG = "UserInfoActivity"
        /**
         * Only onActivityResult compares against this code; the menu starts certification through
         * realNameAuthLauncher.
         */
        private const val REQUEST_CODE_REAL_NAME_AUTH = 1001
    }

    private lateinit var menuRecyclerView: RecyclerView
    private lateinit var menuAdapter: MenuAdapter
    private lateinit var bottomNavigationBar: BottomNavigationBar
    private lateinit var scanHandler: ScanHandler

    // 用户信息
    private var isCertification: String? = null
    /**
     * Overwritten on every getUserInfo call; the request itself uses the value passed as a
     * parameter.
     */
    private var appUserId: String? = null
    /**
     * Holds only the most recent call; a later getUserInfo replaces the reference, and only that
     * call is cancelled in onDestroy.
     */
    private var userInfoCall: Call? = null
    /**
     * Read once, when the activity object is constructed. It names the preferences file as
     * "user_info_" plus the phone; if the phone is null, Kotlin string templates put the text
     * "null" in that name.
     */
    private val mobilePhone: String? = UserInfoManager.getInstance().getMobilePhone()

    /**
     * The title is both the shown label and the key that onBindViewHolder and bind match on, so
     * renaming an entry means changing those string checks too.
     */
    data class MenuItem(val title: String)

    /**
     * The adapter must be assigned before getUserInfo, because the response callback calls
     * menuAdapter.notifyDataSetChanged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContentView(R.layout.activity_user_info)

        // 初始化扫描处理器
        scanHandler = ScanHandler(this)
        bottomNavigationBar = BottomNavigationBar(this)


        // 返回按钮
        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            // The activity that opened this screen gets RESULT_OK whenever the back button is
            // used.
            setResult(RESULT_OK)
            finish()
        }

        // 设置菜单
        menuRecyclerView = findViewById(R.id.menu_recycler_view)
        menuRecyclerView.layoutManager = LinearLayoutManager(this)
        menuAdapter = MenuAdapter()
        menuRecyclerView.adapter = menuAdapter

        // 底部导航栏
        findViewById<View>(R.id.bottom_navigation_bar)?.let { bottomNav ->
            bottomNavigationBar.initBottomNavigation(bottomNav)
        }

        // 获取用户信息
        getUserInfo()
    }

    /**
     * Cancelling makes a pending request end in onFailure with isCanceled true, so no toast is
     * shown on a destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        userInfoCall?.cancel()
        // 清理底部导航栏的监听器
        bottomNavigationBar.clearListeners()
    }

    /**
     * Runs from onCreate and again after certification succeeds. The certification flag comes from
     * UserInfoManager, while the ID and security code come from the per-phone preferences. Without
     * an ID no request is sent.
     */
    private fun getUserInfo() {
        // 从SharedPreferences获取用户信息
        val sharedPreferences = getSharedPreferences("user_info_${mobilePhone}", Context.MODE_PRIVATE)
        isCertification = UserInfoManager.getInstance().isCertification()
        appUserId = sharedPreferences.getString("app_user_id", null)
        val securityCode = sharedPreferences.getString("securityCode", null)

        Log.d(TAG, "User info - isCertification: $isCertification, appUserId: $appUserId")

        // The !! cannot fail here, because isNullOrEmpty has just checked the field on the same
        // thread.
        if (!appUserId.isNullOrEmpty()) {
            fetchUserInfoFromServer(appUserId!!, securityCode)
        } else {
            // 没有appUserId，只提示错误信息
            Log.w(TAG, "appUserId is null or empty, cannot fetch user info from server")
            // When this is already the main thread, runOnUiThread runs the block at once.
            runOnUiThread {
                Toast.makeText(this, "用户ID不存在，无法获取用户信息", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * With a security code, the request is signed and encrypted by RequestSecurityHelper using all
     * three parameters. Without one, it is a plain form that carries only appUserId, so the device
     * brand and model are not sent.
     */
    private fun fetchUserInfoFromServer(appUserId: String, securityCode: String?) {
        val url = ApiConfig.getApiUrl("/api/appUser/info")

        // 请求体参数
        val requestParams = mutableMapOf<String, String>(
            "appUserId" to appUserId,
            "deviceBrand" to Build.BRAND,
            "deviceModel" to Build.MODEL
        )

        // 配置OkHttpClient
        val client = ApiConfig.newHttpClient()

        // 构建请求
        val requestBuilder = Request.Builder()
            .url(url)
            .addHeader("token", getToken() ?: "")
        val request = if (securityCode != null) {
            // 如果有securityCode，使用签名和加密
            RequestSecurityHelper.signAndEncryptPostFormRequest(requestBuilder, requestParams, securityCode).build()
        } else {
            // 如果没有securityCode，使用普通表单
            val formBodyBuilder = FormBody.Builder()
                .add("appUserId", appUserId)
            requestBuilder.post(formBodyBuilder.build()).build()
        }

        Log.d(TAG, "Fetching user info for appUserId: $appUserId")
        Log.d(TAG, "Request URL: $url")

        // 发送请求
        client.newCall(request).also { userInfoCall = it }.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Failed to fetch user info. Error: ${e.message}", e)
                // onDestroy cancelled the call: the screen is gone, so nothing is shown
                if (call.isCanceled()) return
                runOnUiThread {
                    Toast.makeText(this@UserInfoActivity, "获取用户信息失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            // Runs on an OkHttp worker thread, so every view or toast change below goes through
            // runOnUiThread. The body can be read only once, so it is kept in responseBody, and
            // the finally block closes the response on every path.
            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseBody = response.body?.string()
                    Log.d(TAG, "Server response - code: ${response.code}, message: ${response.message}")
                    if (responseBody != null) {
                        Log.d(TAG, "Response body: $responseBody")
                    }

                    // A 2xx status with an empty body, or an HTTP error, goes to the else branch
                    // further down.
                    if (response.isSuccessful && responseBody != null) {
                        try {
                            // The Type from ApiResponseTypes carries the generic
                            // ApiResponse<AppUser> shape that Gson needs for the nested data
                            // field.
                            val apiResponse = Gson().fromJson<ApiResponse<AppUser>>(responseBody, ApiResponseTypes.APP_USER.type)

                            // The code inside the JSON body is checked separately from the HTTP
                            // status. For example, a 200 HTTP reply whose body has code 500 still
                            // takes the error toast path.
                            if (apiResponse.code == 200 && apiResponse.data != null) {
                                val appUser = apiResponse.data
                                // UI updates run on the main thread. The certification flag is
                                // written there too, before the status text and the menu read it.
                                runOnUiThread {
                                    // A null flag from the server is stored as "0", which the
                                    // status text and the menu both show as not certified.
                                    isCertification = appUser.isCertification?.toString() ?: "0"
                                    updateUserInfoUI(appUser)
                                    menuAdapter.notifyDataSetChanged()
                                }

                                // 保存到UserInfoManager
                                UserInfoManager.getInstance().setCertification(
                                    appUser.isCertification?.toString() ?: "0"
                                )

                                Log.d(TAG, "User info fetched successfully: ${appUser.mobilePhone}")
                            } else {
                                Log.e(TAG, "Failed to fetch user info: ${apiResponse.message}, code: ${apiResponse.code}")
                                runOnUiThread {
                                    Toast.makeText(this@UserInfoActivity, "获取用户信息失败: ${apiResponse.message}", Toast.LENGTH_LONG).show()
                                }
                            }
                        } catch (e: Exception) {
                            // Catches JSON that does not match the expected shape; the raw body is
                            // logged for diagnosis.
                            Log.e(TAG, "Failed to parse user info response. Response: $responseBody", e)
                            runOnUiThread {
                                Toast.makeText(this@UserInfoActivity, "解析用户信息失败: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    } else {
                        // 服务器返回错误
                        Log.e(TAG, "Server returned error response - code: ${response.code}, message: ${response.message}, body: $responseBody")
                        runOnUiThread {
                            when {
                                // HTTP 401 and 500 both send the user to LoginActivity and close
                                // this screen. Any other non-success status only shows a toast and
                                // keeps the screen open.
                                response.code == 401 || response.code == 500 -> {
                                    // 登录失效，跳转到登录页
                                    Toast.makeText(this@UserInfoActivity, "登录已失效，请重新登录", Toast.LENGTH_LONG).show()
                                    val intent = Intent(this@UserInfoActivity, LoginActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                    finish()
                                }
                                else -> {
                                    Toast.makeText(this@UserInfoActivity, "登录已过期，获取用户信息失败: ${response.message} (错误码: ${response.code})", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Reached when reading the body throws, or when the inner code throws outside
                    // its own catch.
                    Log.e(TAG, "Exception while processing response", e)
                    runOnUiThread {
                        Toast.makeText(this@UserInfoActivity, "处理响应时发生错误: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                } finally {
                    response.close()
                }
            }
        })
    }

    /**
     * Called only from the main-thread block in onResponse. The serial number and device ID are
     * read again from preferences here, not taken from the server reply.
     */
    private fun updateUserInfoUI(appUser: AppUser) {
        // 更新手机号
        findViewById<TextView>(R.id.phone_number_text).apply {
            val phone = appUser.mobilePhone
            if (!phone.isNullOrEmpty()) {
                // Characters at indices 3 to 6 are replaced, so an 11-digit number keeps its first
                // three and last four digits with four stars between them.
                text = "手机号：${phone.replaceRange(3, 7, "****")}"
            }
        }

        // 更新认证状态
        updateAuthenticationStatus()

        // 更新注册时间
        appUser.createTime?.let { createTime ->
            if (createTime.isNotEmpty()) {
                // Shown in the yyyy-MM-dd HH:mm:ss form when it can be parsed; otherwise the
                // server's text is shown unchanged.
                val formattedTime = formatToStandardTime(createTime)
                findViewById<TextView>(R.id.register_time_text).text = "注册时间：$formattedTime"
            }
        }

        // 更新序列号
        val sharedPreferences = getSharedPreferences("user_info_${mobilePhone}", Context.MODE_PRIVATE)
        val appUserId = sharedPreferences.getString("app_user_id", null)
        findViewById<TextView>(R.id.serial_number_text).text =
            if (!appUserId.isNullOrEmpty()) "序列号：$appUserId" else "序列号：未分配"

        // 更新设备ID
        val equipmentId = sharedPreferences.getString("equipment_id", null)
        findViewById<TextView>(R.id.equipment_id_text).text =
            if (!equipmentId.isNullOrEmpty()) "设备ID：$equipmentId" else "设备ID：未分配"
    }

    /**
     * Numeric text is treated as an epoch timestamp first. Otherwise each pattern is tried in
     * turn, and the original string is returned when none parses or when anything unexpected
     * throws.
     */
    private fun formatToStandardTime(dateTimeString: String): String {
        return try {
            // 尝试解析时间戳
            if (isTimestamp(dateTimeString)) {
                return formatTimestamp(dateTimeString)
            }

            // 尝试常见日期格式
            val formats = arrayOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-M-d H:mm",
                "yyyy-M-d HH:mm",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd HH:mm:ss.SSS"
            )

            // Trimming lets text with surrounding spaces match, but the fallback return still
            // gives back the untrimmed input.
            val cleanDateTimeString = dateTimeString.trim()

            // Patterns are tried in order, and the first one that parses is used. SimpleDateFormat
            // is lenient by default and parse only needs a matching prefix, so an earlier, shorter
            // pattern can win over a more exact one later in the list. The patterns with a zone offset
            // come first, so an offset in the text is read rather than cut off. Change the order with
            // care.
            for (format in formats) {
                try {
                    val inputFormat = SimpleDateFormat(format, Locale.getDefault())
                    // Only the pattern ending in Z gets a UTC zone; the XXX patterns take the offset
                    // from the text and the others are parsed in the device's default zone. The
                    // output is always formatted in the default zone.
                    if (format.endsWith("Z")) {
                        inputFormat.timeZone = TimeZone.getTimeZone("UTC")
                    }
                    // A ParseException only moves on to the next pattern; the empty catch below is
                    // what makes the loop continue.
                    val date: Date = inputFormat.parse(cleanDateTimeString) ?: continue
                    val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    return outputFormat.format(date)
                } catch (e: ParseException) {
                }
            }
            // Reached when no pattern matched.
            dateTimeString
        } catch (e: Exception) {
            Log.e(TAG, "Failed to format time: $dateTimeString", e)
            dateTimeString
        }
    }

    private fun isTimestamp(dateTimeString: String): Boolean {
        return try {
            dateTimeString.toDouble()
            true
        } catch (e: NumberFormatException) {
            false
        }
    }

    /**
     * Values above 10000000000 are taken as milliseconds and anything else as seconds. For
     * example, 1.5e9 is multiplied by 1000, while 1.5e12 is used as is. Fractions are truncated by
     * toLong.
     */
    private fun formatTimestamp(timestampString: String): String {
        return try {
            val timestamp = timestampString.toDouble()
            // 10000000000 seconds is far beyond present-day timestamps, while millisecond
            // timestamps are already above this bound, so one comparison tells the two units
            // apart.
            val date = if (timestamp > 10000000000) {
                Date(timestamp.toLong()) // 毫秒时间戳
            } else {
                Date((timestamp * 1000).toLong()) // 秒时间戳
            }

            val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            outputFormat.format(date)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to format timestamp: $timestampString", e)
            timestampString
        }
    }


    /**
     * Only "1" shows certified; null, "0" and any other value show not certified. The menu row
     * instead shows a plain label for values other than null, "", "0" and "1".
     */
    private fun updateAuthenticationStatus() {
        val statusText = findViewById<TextView>(R.id.authentication_status_text)

        when (isCertification) {
            "1" -> statusText.text = "已认证"
            else -> statusText.text = "未认证"
        }
    }

    /**
     * CLEAR_TASK with NEW_TASK empties the current task, so back from the login screen cannot
     * return here. The token is cleared before the switch.
     */
    private fun logout() {
        // 清除Token
        TokenManager.getInstance().clearToken()

        // 跳转到登录页面
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Every result is first passed to the bottom bar's scan handling, which picks out its own
     * results; the certification check then looks at the same result on its own.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 处理扫描结果
        bottomNavigationBar.handleScanResult(requestCode, resultCode, data,
            object : BottomNavigationBar.ScanResultListener {
                override fun onScanSuccess(result: String) {
                    scanHandler.handleScanResult(result)
                }

                override fun onScanFailed(error: String) {
                    Toast.makeText(this@UserInfoActivity, error, Toast.LENGTH_SHORT).show()
                }

                override fun onScanCanceled() {
                    Toast.makeText(this@UserInfoActivity, "扫描取消", Toast.LENGTH_SHORT).show()
                }
            }
        )

        // 处理实名认证结果返回
        if (requestCode == REQUEST_CODE_REAL_NAME_AUTH && resultCode == Activity.RESULT_OK) {
            // Sets the flag to "1" before the refresh, so the menu shows certified even if the
            // following server request fails.
            Log.d(TAG, "Real name authentication successful, refreshing user info")
            // 实名认证成功，更新认证状态
            isCertification = "1"
            UserInfoManager.getInstance().setCertification("1")
            // 更新菜单显示
            menuAdapter.notifyDataSetChanged()
            // 重新获取用户信息
            getUserInfo()
        }
    }

    /**
     * Declared inner so it can read isCertification and start activities from this activity.
     */
    inner class MenuAdapter : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

        /**
         * Order here is the display order; the when branches in onBindViewHolder and the check in
         * bind depend on these exact titles.
         */
        private val menuItems = mutableListOf(
            MenuItem("隐私条款"),
            MenuItem("校准时间"),
            MenuItem("帮助"),
            MenuItem("实名认证"),  // 实名认证
            MenuItem("注销"),
            MenuItem("关于"),
            MenuItem("退出")
        )

        // 注册实名认证结果回调
        private val realNameAuthLauncher: ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "Real name authentication successful, refreshing user info")
                    // 实名认证成功，更新认证状态
                    isCertification = "1"
                    UserInfoManager.getInstance().setCertification("1")
                    // 更新菜单显示
                    menuAdapter.notifyDataSetChanged()
                    // 重新获取用户信息
                    getUserInfo()
                }
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_menu, parent, false)
            return MenuViewHolder(view)
        }

        /**
         * A fresh listener is set on every bind and captures the item for this position, so
         * recycled rows never act on a stale title.
         */
        override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
            val item = menuItems[position]
            holder.bind(item)

            // 设置点击监听
            holder.itemView.setOnClickListener {
                when (item.title) {
                    "隐私条款" -> {
                        try {
                            // 在UserInfoActivity中启动PrivacyPolicyActivity
                            startActivity(Intent(this@UserInfoActivity, PrivacyPolicyActivity::class.java))
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to start PrivacyPolicyActivity", e)
                            Toast.makeText(this@UserInfoActivity, "无法启动隐私条款页面", Toast.LENGTH_SHORT).show()
                        }
                    }
                    "校准时间" -> {
                        try {
                            // 启动时间校准Activity，使用FLAG_ACTIVITY_CLEAR_TOP
                            val intent = Intent(this@UserInfoActivity, TimeVerificationActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to start TimeVerificationActivity", e)
                            Toast.makeText(this@UserInfoActivity, "无法启动时间校准页面", Toast.LENGTH_SHORT).show()
                        }
                    }
                    "帮助" -> {
                        try {
                            // 在UserInfoActivity中启动HelpActivity
                            val intent = Intent(this@UserInfoActivity, HelpActivity::class.java)
                            startActivity(intent)
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to start HelpActivity", e)
                            Toast.makeText(this@UserInfoActivity, "无法启动帮助页面", Toast.LENGTH_SHORT).show()
                        }
                    }
                    "实名认证" -> {
                        // 检查是否已经实名认证
                        if (isCertification != "0" && !isCertification.isNullOrEmpty()) {
                            if (isCertification == "1") {
                                Toast.makeText(this@UserInfoActivity, "您已完成实名认证", Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                        }

                        // 跳转到实名认证页面，使用Launcher
                        val intent = Intent(this@UserInfoActivity, RealNameAuthActivity::class.java)
                        // The result comes back through the launcher callback above, not through
                        // onActivityResult.
                        realNameAuthLauncher.launch(intent)
                    }
                    "注销" -> {
                        // 跳转到注销页面
                        try {
                            startActivity(Intent(this@UserInfoActivity, LogoutActivity::class.java))
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to start LogoutActivity", e)
                            Toast.makeText(this@UserInfoActivity, "无法启动注销页面", Toast.LENGTH_SHORT).show()
                        }
                    }
                    "关于" -> {
                        // 跳转到关于页面
                        try {
                            startActivity(Intent(this@UserInfoActivity, AboutActivity::class.java))
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to start AboutActivity", e)
                            Toast.makeText(this@UserInfoActivity, "无法启动关于页面", Toast.LENGTH_SHORT).show()
                        }
                    }
                    "退出" -> logout()
                }
            }
        }

        override fun getItemCount(): Int = menuItems.size

        inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val titleText: TextView = itemView.findViewById(R.id.title_text)

            /**
             * titleText is set from the item first and then overwritten for the certification row,
             * so that row's label always reflects the current flag after a notifyDataSetChanged.
             */
            fun bind(item: MenuItem) {
                titleText.text = item.title

                // 如果是实名认证菜单项，更新状态显示
                if (item.title == "实名认证") {
                    // This is the only place the stored text "" is shown the same as "0".
                    val statusText = when (isCertification) {
                        null, "", "0" -> "实名认证 (未认证)"
                        "1" -> "实名认证 (已认证)"
                        else -> "实名认证"
                    }
                    titleText.text = statusText
                }
            }
        }
    }
}
