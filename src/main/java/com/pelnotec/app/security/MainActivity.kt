/*
 * Runs the app's main screen for a logged-in user. onCreate restores the phone number and
 * certification flag from UserInfoManager, then reads the per-user secret, user id, equipment id
 * and clock offset from preferences, and sends the user to login when no token exists. Those
 * fields feed two paths: a six-digit code that a chain of 30-second timers regenerates, and
 * fetchGameList, which posts a signed form request and refills the shared list behind the
 * RecyclerView adapter. Bind, scan, unbind and other returned screens come back through the result
 * launchers and onActivityResult, which mostly end in another fetchGameList.
 */
package com.pelnotec.app.security

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pelnotec.app.security.security.RequestSecurityHelper
import java.io.IOException
import okhttp3.Request

class MainActivity : BaseActivity() {
    private lateinit var gameRecyclerView: RecyclerView

    /**
     * The adapter holds this exact list instance, so fetchGameList clears and refills it in place
     * instead of reassigning the field.
     */
    private lateinit var gameList: MutableList<GameItem>
    private lateinit var gameAdapter: GameItemAdapter
    private lateinit var developerButton: Button
    private lateinit var authenticatorCode: TextView
    private lateinit var countdownText: TextView
    private lateinit var bottomNavigationBar: BottomNavigationBar // 底部导航栏管理类

    /**
     * Read from the "securityCode" key of the per-phone preferences. Both code generation and
     * request signing need it: when it is null the displayed code falls back to "000000" and
     * fetchGameList stops before sending anything.
     */
    private var secretKey:String? = null
    private var mobilePhone:String? = null
    private var appUserId:String? = null
    /**
     * Subtracted from System.currentTimeMillis() before code generation. For example, a stored
     * value of 1500 with a device clock of 1000000 gives the timestamp 998500. It defaults to 0
     * when nothing is stored.
     */
    private var differenceMs:Long = 0
    private var equipment_id:String? = null
    /**
     * Holds "0" or "1" as a string. onCreate sets it to "1" when UserInfoManager has no value, and
     * the bind button reads UserInfoManager again rather than this field.
     */
    private var isCertification:String? = null
    /**
     * Loaded from the "code" preference with a default of 0. In this class it is only written to
     * the debug log.
     */
    private var code:Long = 0
    private var countDownTimer: CountDownTimer? = null
    /**
     * Milliseconds left in the current cycle. It is updated on every tick, used as the length of
     * the next CountDownTimer, and set back to 30000 once a cycle ends.
     */
    private var currentCountdown: Long = 30000 // 30秒倒计时

    // 当前设备信息变量，直接使用Build常量
    private var deviceBrand = android.os.Build.BRAND
    /**
     * Both device values are taken from Build when the activity object is constructed and go into
     * fetchGameList's form parameters. showDeveloperInfo reads its own copies from preferences
     * instead.
     */
    private var deviceModel = android.os.Build.MODEL

    /**
     * Registered as a property initializer so registration happens before the activity starts,
     * which the Activity Result API requires. Only RESULT_OK triggers a refetch; any other result
     * is ignored.
     */
    private val bindGameActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        try {
            if (result.resultCode == Activity.RESULT_OK) {
                // 绑定成功，刷新游戏列表
                fetchGameList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in bindGameActivityResultLauncher", e)
            Toast.makeText(this, "处理结果时出错: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A contract result carries no request code, so BIND_GAME_REQUEST_CODE is passed to
     * handleScanResult in its place. A successful scan string goes to scanHandler, and failure or
     * cancel only shows a toast.
     */
    private val scanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        try {
            // 使用BottomNavigationBar处理扫码结果
            bottomNavigationBar.handleScanResult(BIND_GAME_REQUEST_CODE, result.resultCode, result.data, object : BottomNavigationBar.ScanResultListener {
                override fun onScanSuccess(result: String) {
                    scanHandler.handleScanResult(result)
                }

                override fun onScanFailed(error: String) {
                    Toast.makeText(this@MainActivity, error, Toast.LENGTH_SHORT).show()
                }

                override fun onScanCanceled() {
                    Toast.makeText(this@MainActivity, "扫描取消", Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Error in scanLauncher", e)
            Toast.makeText(this, "扫描处理时出错: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Assigned early in onCreate. Reading it before that throws
     * UninitializedPropertyAccessException, and the scan callbacks depend on it.
     */
    internal lateinit var scanHandler:ScanHandler

    /**
     * The whole setup sits in one try, so an exception at any step leaves the screen partly
     * initialized and only shows a long toast. The step order matters: identity fields first, then
     * the token check, then views, and the timer and fetch last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            enableEdgeToEdge()
            setContentView(R.layout.activity_main) // 应用主容器布局

            // Both helpers are created before the login check, so the scan paths have them even
            // when this screen finishes early.
            scanHandler = ScanHandler(this)
            bottomNavigationBar = BottomNavigationBar(this)

            //mobilePhone
            mobilePhone = UserInfoManager.getInstance().getMobilePhone()

            //如果为空 重新加载
            if(mobilePhone.isNullOrEmpty()){
                // Fallback source for the phone number. The value is written back to
                // UserInfoManager even when it is still null, so later reads see the same result.
                val sharedPreferencesAll = getSharedPreferences("login_free", MODE_PRIVATE)
                mobilePhone = sharedPreferencesAll.getString("mobile_phone", null)

                UserInfoManager.getInstance().setMobilePhone(mobilePhone)
            }

            isCertification = UserInfoManager.getInstance().isCertification()
            // A missing certification status is treated as "1" and also saved to UserInfoManager,
            // so the bind button later takes the bind path.
            if (isCertification == null){
                isCertification = "1"
                UserInfoManager.getInstance().setCertification("1")
            }

            Log.d(TAG, "isCertification1: $isCertification")


            // 加载用户信息
            val userSpecificPrefs = getSharedPreferences("user_info_$mobilePhone", MODE_PRIVATE)
            // The preferences file name embeds the phone number. When mobilePhone is null, Kotlin
            // string interpolation makes the name "user_info_null".
            secretKey = userSpecificPrefs.getString("securityCode", null)
            appUserId = userSpecificPrefs.getString("app_user_id", null)
            differenceMs = userSpecificPrefs.getLong("differenceMs", 0)
            equipment_id = userSpecificPrefs.getString("equipment_id", null)
            code = userSpecificPrefs.getLong("code", 0)

            // Debug logging
            Log.d(TAG, "=== SharedPreferences Debug ===")
            // Only logs whether the secret is present, never its value.
            Log.d(TAG, "secretKey (securityCode): ${if (secretKey.isNullOrEmpty()) "<empty>" else "<set>"}")
            Log.d(TAG, "appUserId: $appUserId")
            Log.d(TAG, "equipment_id: $equipment_id")
            Log.d(TAG, "code (IP as Long): $code")
            Log.d(TAG, "differenceMs: $differenceMs")
            Log.d(TAG, "=============================")

            // 检查是否已登录
            if (getToken() == null) {
                // 未登录，跳转到登录界面
                startActivity(Intent(this, LoginActivity::class.java))
                // The return after finish() skips all view setup, the countdown and the fetch. The
                // lateinit view fields therefore stay unassigned for this instance.
                finish()
                return
            }

            // 初始化UI组件
            val copyButton = findViewById<Button>(R.id.copy_button)
            authenticatorCode = findViewById(R.id.authenticator_code)
            // Shows a code immediately. The next one appears only when the first countdown cycle
            // finishes.
            authenticatorCode.text = generateSixDigitCode(mobilePhone, secretKey, equipment_id)

            countdownText = findViewById(R.id.countdown_text)
            val bindGameButton = findViewById<Button>(R.id.bind_game_button)
            gameRecyclerView = findViewById(R.id.game_list_recycler_view)
            developerButton = findViewById(R.id.btn_developer)

            // Initialize game list and adapter
            gameList = mutableListOf()
            // The adapter receives gameList itself, which is what lets the in-place updates in
            // fetchGameList show up after notifyDataSetChanged.
            gameAdapter = GameItemAdapter(gameList, this)
            gameRecyclerView.layoutManager = LinearLayoutManager(this)
            gameRecyclerView.adapter = gameAdapter

            // Add swipe to delete functionality
            val swipeHandler = SwipeToDeleteCallback(gameAdapter)
            // What a swipe does to an item is decided by SwipeToDeleteCallback, which is given the
            // same adapter.
            val itemTouchHelper = ItemTouchHelper(swipeHandler)
            itemTouchHelper.attachToRecyclerView(gameRecyclerView)

            // 设置复制按钮点击监听器
            copyButton.setOnClickListener {
                try {
                    // Copies whatever code is on screen at the moment of the click, even partway
                    // through a countdown cycle.
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    val clip = android.content.ClipData.newPlainText("验证码", authenticatorCode.text)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, "验证码已复制到剪贴板", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Log.e(TAG, "Error copying code to clipboard", e)
                    Toast.makeText(this, "复制失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            // 设置绑定游戏按钮点击监听器
            bindGameButton.setOnClickListener {
                try {
                    // 检查认证状态
                    val certificationStatus = UserInfoManager.getInstance().isCertification()
                    // "0" opens real-name verification with plain startActivity, so nothing
                    // refreshes when it returns. "1" goes through bindGameActivityResultLauncher,
                    // whose OK result refetches the list. Any other value only shows a toast.
                    when (certificationStatus) {
                        "0" -> {
                            // 跳转到实名认证页面
                            val intent = Intent(this, RealNameAuthActivity::class.java)
                            startActivity(intent)
                        }
                        "1" -> {
                            // 跳转到绑定游戏页面
                            val intent = Intent(this, BindGameActivity::class.java)
                            bindGameActivityResultLauncher.launch(intent)
                        }
                        else -> {
                            Toast.makeText(this, "用户认证状态未知", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error in bindGameButton click listener", e)
                    Toast.makeText(this, "处理绑定游戏时出错: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            // 开发者模式下点击显示开发者信息
            if (DEVELOPER_MODE) {
                // The click handler is attached only when DEVELOPER_MODE is true; otherwise the
                // button has no listener.
                developerButton.setOnClickListener {
                    showDeveloperInfo()
                    // 打印baseUrl
                    printBaseUrl()
                }
            }

            // 发现并初始化底部导航栏（使用布局中已有的控件）
            val bottomNavView = findViewById<android.view.View>(R.id.bottom_navigation_bar)
            // The null check lets a layout without the bar skip navigation setup instead of
            // crashing.
            if (bottomNavView != null) {
                bottomNavigationBar.initBottomNavigation(bottomNavView)
            }

            // The countdown starts before the fetch. fetchGameList returns as soon as the request
            // is queued, so onCreate does not wait for the network.
            startCountdown()
            fetchGameList()
        } catch (e: Exception) {
            Log.e(TAG, "Error in MainActivity onCreate", e)
            Toast.makeText(this, "应用初始化失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }



    /**
     * Re-reads the per-phone preferences with visible placeholder defaults instead of using the
     * fields loaded in onCreate. It returns early when no phone number is known, because the file
     * name depends on it.
     */
    private fun showDeveloperInfo() {
        // 显示开发者信息
        if (mobilePhone.isNullOrEmpty()) {
            Toast.makeText(this, "手机号为空", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val userSpecificPrefs = getSharedPreferences("user_info_$mobilePhone", MODE_PRIVATE)
            val securityCode = userSpecificPrefs.getString("securityCode", "未设置")
            val appUserId = userSpecificPrefs.getString("app_user_id", "未设置")
            val differenceMs = userSpecificPrefs.getLong("differenceMs", 0)
            val equipmentId = userSpecificPrefs.getString("equipment_id", "未设置")
            // This falls back to Build.MANUFACTURER, while the deviceBrand field uses Build.BRAND,
            // so the two can differ.
            val deviceBrand = userSpecificPrefs.getString("deviceBrand", android.os.Build.MANUFACTURER)
            val deviceModel:String? = userSpecificPrefs.getString("deviceModel", android.os.Build.MODEL)

            // 获取baseUrl并打印到日志
            val currentBaseUrl = "https://api.example"
            Log.d(TAG, "当前API基础URL: $currentBaseUrl")

            val developerInfo = """
                Security Code: $securityCode
                App User ID: $appUserId
                Difference Ms: $differenceMs
                Equipment ID: $equipmentId
                Device Brand: $deviceBrand
                Device Model: $deviceModel
                Base URL: $currentBaseUrl
            """.trimIndent()

            AlertDialog.Builder(this)
                .setTitle("开发者信息")
                .setMessage(developerInfo)
                .setPositiveButton("确定", null)
                .show()
        } catch (e: Exception) {
            Log.e(TAG, "Error showing developer info", e)
            Toast.makeText(this, "显示开发者信息失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Logs the fixed base URL string and shows a toast telling the user to look in the log.
     */
    private fun printBaseUrl() {
        // 打印baseUrl到日志
        val currentBaseUrl = "https://api.example"
        Log.d(TAG, "API基础URL: $currentBaseUrl")
        Toast.makeText(this, "API基础URL已打印到日志", Toast.LENGTH_SHORT).show()
    }

    /**
     * The checks run in a fixed order. A missing user id or secret only shows a toast, while a
     * missing token sends the user to login. The request is enqueued, so its callbacks run on an
     * OkHttp background thread; that is why every UI change below goes through runOnUiThread.
     */
    private fun fetchGameList() {
        try {
            Log.d(TAG, "开始获取游戏列表")
            val token = getToken()
            val appUserId = appUserId

            Log.d(TAG, "Token: ${if (token.isNullOrEmpty()) "<empty>" else "<set>"}")
            Log.d(TAG, "App User ID: $appUserId")

            if (appUserId.isNullOrEmpty()) {
                Log.e(TAG, "App User ID 为空")
                runOnUiThread {
                    Toast.makeText(this, "用户ID为空，无法获取游戏列表", Toast.LENGTH_LONG).show()
                }
                return
            }

            if (token.isNullOrEmpty()) {
                Log.e(TAG, "Token 为空")
                redirectToLogin()
                return
            }

            if (secretKey.isNullOrEmpty()) {
                Log.e(TAG, "Security code 为空")
                runOnUiThread {
                    Toast.makeText(this, "安全码为空，无法获取游戏列表", Toast.LENGTH_LONG).show()
                }
                return
            }

            // ApiConfig builds the full address from this path.
            val url = ApiConfig.getApiUrl("/api/userGameMapping/byAppUser")
            Log.d(TAG, "请求URL: $url")

            // 创建请求参数（以form表单方式提交）
            val requestData = mutableMapOf<String, String>(
                "appUserId" to appUserId,
                "deviceBrand" to deviceBrand,
                "deviceModel" to deviceModel
            )

            // Each call builds a new client with 30-second connect, read and write timeouts.
            val client = ApiConfig.newHttpClient()

            // 使用RequestSecurityHelper构建并签名POST请求
            val requestBuilder = Request.Builder()
                .url(url)
                .addHeader("token", token)

            // 调用签名方法
            Log.d(TAG, "=== Request Signing Debug ===")
            Log.d(TAG, "secretKey used for signing: <set>")
            Log.d(TAG, "params: $requestData")
            Log.d(TAG, "=============================")

            // The builder already carries the token header. The helper receives it together with
            // the form map and the secret and returns a builder, which is then built. The !!
            // cannot throw here because the empty check above has already returned when the secret
            // was null or empty.
            val request = requestBuilder.let {
                RequestSecurityHelper.signAndEncryptPostFormRequest(
                    it,
                    requestData,
                    secretKey!!
                )
            }.build()

            Log.d(TAG, "发送请求...")
            // Asynchronous, so nothing after this point in fetchGameList waits for the response.
            client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    Log.e(TAG, "获取游戏列表失败", e)
                    runOnUiThread {
                        Toast.makeText(
                            this@MainActivity,
                            "获取游戏列表失败: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    try {
                        Log.d(TAG, "收到响应，状态码: ${response.code}")
                        // The body can be read only once, so it is kept as a string for logging,
                        // parsing and the error log.
                        val responseBody = response.body?.string()

                        Log.d(TAG, "响应体: $responseBody")

                        // Both a successful HTTP status and a non-null body are needed to reach
                        // parsing. Anything else falls into the HTTP-failure branch.
                        if (response.isSuccessful && responseBody != null) {
                            try {
                                // 使用Gson解析响应
                                val responseType =
                                    object : com.google.gson.reflect.TypeToken<ApiResponse<List<UserGameMapping>>>() {}.type
                                // The anonymous TypeToken subclass keeps the generic type
                                // ApiResponse<List<UserGameMapping>> at runtime, so Gson can build
                                // the nested list items.
                                val apiResponse =
                                    Gson().fromJson<ApiResponse<List<UserGameMapping>>>(
                                        responseBody,
                                        responseType
                                    )

                                Log.d(TAG, "解析响应数据，code: ${apiResponse.code}")

                                // The server's own code must be 200 and data must be present. A
                                // reply with code 200 but null data shows the message without
                                // redirecting, because the nested check below compares the code
                                // again.
                                if (apiResponse.code == 200 && apiResponse.data != null) {
                                    val gameMappings = apiResponse.data
                                    Log.d(TAG, "获取到 ${gameMappings.size} 条游戏记录")

                                    // Convert UserGameMapping to GameItem for display
                                    val newGameList = gameMappings.map { mapping ->
                                        // Clean up create time by removing extra spaces and extract local time
                                        val cleanCreateTime = mapping.createTime.trim()
                                            .replace("\\s+".toRegex(), " ")
                                        // createTime is first trimmed and its runs of whitespace
                                        // collapsed to single spaces, so a value with padding and
                                        // doubled spaces between date and time reaches
                                        // extractLocalTime as "date time". Only the yyyy-MM-dd
                                        // part is kept for display.
                                        val localCreateTime = extractLocalTime(cleanCreateTime)
                                        val platformName =
                                            GamePlatformUtils.getPlatformName(mapping.platform)
                                        GameItem(mapping.gameAccount, localCreateTime, platformName)
                                    }.toMutableList()

                                    // 更新UI必须在主线程执行
                                    runOnUiThread {
                                        // Runs on the main thread. It replaces the contents of the
                                        // list the adapter holds and then redraws every row.
                                        gameList.clear()
                                        gameList.addAll(newGameList)
                                        gameAdapter.notifyDataSetChanged()
                                        Log.d(TAG, "游戏列表更新完成")
                                    }
                                } else {
                                    Log.w(TAG, "服务器返回错误: ${apiResponse.message}")
                                    runOnUiThread {
                                        Toast.makeText(
                                            this@MainActivity,
                                            apiResponse.message ?: "获取游戏列表失败",
                                            Toast.LENGTH_LONG
                                        ).show()

                                        // 返回码不是200时重定向到登录页面
                                        if (apiResponse.code != 200) {
                                            // Any server code other than 200 logs the user out,
                                            // including errors unrelated to the token.
                                            redirectToLogin()
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "解析游戏列表响应失败: $responseBody", e)
                                runOnUiThread {
                                    Toast.makeText(
                                        this@MainActivity,
                                        "解析数据失败: ${e.message}",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        } else {
                            Log.e(
                                TAG,
                                "HTTP请求失败，状态码: ${response.code}，消息: ${response.message}"
                            )
                            runOnUiThread {
                                Toast.makeText(
                                    this@MainActivity,
                                    "获取游戏列表失败: ${response.message}",
                                    Toast.LENGTH_LONG
                                ).show()

                                // 状态码不是200时重定向到登录页面
                                if (response.code != 200) {
                                    // Any HTTP status other than 200 clears the token and opens
                                    // login. A 200 with a null body lands here too, but only shows
                                    // the toast.
                                    redirectToLogin()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "处理响应时发生异常", e)
                        runOnUiThread {
                            Toast.makeText(
                                this@MainActivity,
                                "处理响应时发生异常: ${e.message}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } finally {
                        // In finally, so the response is closed on success, on an error and on a
                        // parsing exception alike.
                        response.close()
                    }
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Error preparing fetchGameList request", e)
            runOnUiThread {
                Toast.makeText(this, "准备获取游戏列表请求时出错: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Each timer ticks every second from currentCountdown. onFinish creates and starts the next
     * one, so the countdown is a chain of timers. countDownTimer always points at the latest,
     * which is the one onDestroy cancels.
     */
    private fun startCountdown() {
        try {
            countDownTimer = object : CountDownTimer(currentCountdown, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    currentCountdown = millisUntilFinished
                    // Adding 1 rounds the display up. For example, 29400 ms left gives 29 + 1 =
                    // 30, and 400 ms left gives 0 + 1 = 1, so the label never reads 0.
                    val seconds = (millisUntilFinished / 1000).toInt() + 1
                    countdownText.text = "${seconds}秒后更新"
                }

                override fun onFinish() {
                    try {
                        // 每30秒更新一次验证码
                        val newCode = generateSixDigitCode(mobilePhone, secretKey, equipment_id)
                        authenticatorCode.text = newCode

                        // 重置倒计时
                        countdownText.text = "30秒后更新"
                        // Reset before the recursive call, because the new timer's length is read
                        // from currentCountdown. Without it, the next timer would start from the
                        // last tick's small remainder.
                        currentCountdown = 30000
                        startCountdown()
                    } catch (e: Exception) {
                        Log.e(TAG, "Error in countdown onFinish", e)
                        Toast.makeText(this@MainActivity, "倒计时结束时出错: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        } catch (e: Exception) {
            Log.e(TAG, "Error starting countdown", e)
            Toast.makeText(this, "启动倒计时时出错: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The parameters shadow the fields of the same names, but differenceMs is still read from the
     * field. If any argument is null, the !! throws a NullPointerException that is caught here, so
     * the screen shows "000000" instead of failing.
     */
    private fun generateSixDigitCode(mobilePhone: String?, secretKey: String?, equipment_id: String?): String {
        try {
            // 使用已保存的客户端与服务器时间差值differenceMs
            val clientTimestamp = System.currentTimeMillis() - differenceMs

            // 使用CodeGenerator生成验证码
            return CodeGenerator.generateCode(
                mobilePhone!!,
                secretKey!!,
                clientTimestamp,
                equipment_id!!
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error generating six digit code", e)
            // 返回默认值
            return "000000"
        }
    }

    /**
     * Cancelling stops the chain. Without it, onFinish would keep starting new timers and touching
     * views after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            countDownTimer?.cancel()
        } catch (e: Exception) {
            Log.e(TAG, "Error cancelling countdown timer", e)
        }
    }

    // 从时间字符串中提取日期部分
    private fun extractLocalTime(timeString: String): String {
        // First looks for a four-two-two digit date anywhere in the string. If none is found, it
        // tries three SimpleDateFormat patterns from most to least precise and re-formats a match
        // as yyyy-MM-dd, which can also read single-digit months or days that the regex skips. Any
        // other input comes back unchanged.
        return try {
            // 使用正则表达式提取日期部分
            val dateMatch = Regex("(\\d{4}-\\d{2}-\\d{2})").find(timeString)
            dateMatch?.groupValues?.get(1) ?: run {
                // 如果正则匹配失败，尝试使用SimpleDateFormat进行解析
                val possibleFormats = listOf(
                    "yyyy-MM-dd HH:mm:ss.SSSSSS",
                    "yyyy-MM-dd HH:mm:ss.SSS",
                    "yyyy-MM-dd HH:mm:ss"
                )
                for (format in possibleFormats) {
                    try {
                        val sdf = java.text.SimpleDateFormat(format, java.util.Locale.getDefault())
                        val date = sdf.parse(timeString)
                        if (date != null) {
                            val outputSdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                            // This return leaves extractLocalTime itself, not just the run block,
                            // because run is inline and allows a non-local return.
                            return outputSdf.format(date)
                        }
                    } catch (e: Exception) {
                        // 继续尝试下一个格式
                    }
                }
                // Reached when no pattern parsed, so the cleaned string is shown as is.
                timeString
            }
        } catch (e: Exception) {
            // 如果都失败，返回原始字符串
            timeString
        }
    }

    /**
     * Every result goes to bottomNavigationBar first, whatever its request code. The refresh
     * checks that follow are separate if statements rather than else-if, so each one that matches
     * calls fetchGameList on its own.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // 使用BottomNavigationBar处理扫码结果
            bottomNavigationBar.handleScanResult(requestCode, resultCode, data, object : BottomNavigationBar.ScanResultListener {
                override fun onScanSuccess(result: String) {
                    // 使用ScanHandler处理扫描结果
                    scanHandler.handleScanResult(result)
                }

                override fun onScanFailed(error: String) {
                    Toast.makeText(this@MainActivity, error, Toast.LENGTH_SHORT).show()
                }

                override fun onScanCanceled() {
                    Toast.makeText(this@MainActivity, "扫描取消", Toast.LENGTH_SHORT).show()
                }
            })

            // 处理解绑游戏页面返回的结果，解绑成功后刷新游戏列表
            if (requestCode == UNBIND_GAME_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                // 解绑成功，刷新游戏列表
                fetchGameList()
            }

            // 处理更多页面返回的结果，需要刷新游戏列表
            if (requestCode == MORE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                // 从更多页面返回，刷新游戏列表
                fetchGameList()
            }

            // 处理其他Activity返回的结果，如果是从其他页面返回，可能需要刷新数据
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Any screen that returns OK with the "unbind_success" extra set to true causes a
                // refresh, whatever request code it used.
                val needsRefresh = data.getBooleanExtra("unbind_success", false)
                if (needsRefresh) {
                    // 解绑成功，刷新游戏列表
                    fetchGameList()
                }
            }

            // 对于其他未明确处理的requestCode，如果返回RESULT_OK，也刷新游戏列表
            if (resultCode == Activity.RESULT_OK && requestCode != BIND_GAME_REQUEST_CODE &&
                requestCode != UNBIND_GAME_REQUEST_CODE && requestCode != MORE_REQUEST_CODE) {
                // 从其他Activity返回成功状态，刷新游戏列表
                fetchGameList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in onActivityResult", e)
            Toast.makeText(this, "处理结果时出错: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs inside runOnUiThread, so the OkHttp callbacks can call it directly. It clears the
     * stored token, opens login and finishes this screen; a failure only shows a toast.
     */
    private fun redirectToLogin() {
        runOnUiThread {
            try {
                // 清除本地存储的令牌
                TokenManager.getInstance().clearToken()
                Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_LONG).show()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            } catch (e: Exception) {
                Log.e(TAG, "Error redirecting to login", e)
                Toast.makeText(this, "跳转登录页面失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * BIND_GAME_REQUEST_CODE is the code scanLauncher passes to handleScanResult, and
     * onActivityResult excludes it from the catch-all refresh. UNBIND_GAME_REQUEST_CODE is public,
     * unlike the other constants.
     */
    companion object {
        private const val TAG = "MainActivity"
        const val UNBIND_GAME_REQUEST_CODE = 1002
        private const val BIND_GAME_REQUEST_CODE = 1001  // 绑定游戏码扫描请求码
        private const val MORE_REQUEST_CODE = 1004  // 更多页面请求码
        // 开发者模式标志
        private const val DEVELOPER_MODE = false
    }
}
