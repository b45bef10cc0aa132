/*
 * Shows a clock that ticks once per second and, when the verify button is tapped, asks the server
 * how far the device clock is from its own, then shows the result. onCreate reads the phone number
 * and that user's stored security code, sets up both buttons and starts the clock. verifyTime
 * builds a GET request that carries the current millisecond timestamp, signed when a security code
 * exists, and handles the reply on the main thread. A gap of 50 ms or more is saved as
 * differenceMs in the same per-user preferences file, and onDestroy stops the clock loop.
 */
package com.pelnotec.app.security

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.pelnotec.app.security.security.RequestSecurityHelper
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class TimeVerificationActivity : BaseActivity() {
    private lateinit var backButton: ImageButton
    private lateinit var verifyButton: Button
    private lateinit var resultText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var currentTimeText: TextView
    /**
     * Read in onCreate and read again on each response, so a saved time difference goes to the
     * file of whichever user is current at that moment.
     */
    private var mobilePhone: String? = null
    /**
     * Stays null when nothing was ever stored under securityCode, and that makes verifyTime send
     * an unsigned URL.
     */
    private var securityCode: String? = null
    /**
     * The handler and runnable exist only between startRealTimeDisplay and stopRealTimeDisplay,
     * which clears both.
     */
    private var handler: Handler? = null
    private var updateRunnable: Runnable? = null

    companion object {
        private const val TAG = "TimeVerificationActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_time_verification)

        initViews()

        // 获取用户信息
        mobilePhone = UserInfoManager.getInstance().mobilePhone
        // The preferences file name is built from the phone number, so a null number gives the
        // file user_info_null.
        val sharedPref = getSharedPreferences("user_info_$mobilePhone", MODE_PRIVATE)
        securityCode = sharedPref.getString("securityCode", null)

        // 设置返回按钮点击事件
        backButton.setOnClickListener {
            finish()
        }

        // 设置验证按钮点击事件
        verifyButton.setOnClickListener {
            verifyTime()
        }

        // 开始实时时间更新
        startRealTimeDisplay()
    }

    /**
     * The runnable draws the time and then posts itself again 1000 ms later on the main looper, so
     * it keeps running until its callbacks are removed.
     */
    private fun startRealTimeDisplay() {
        handler = Handler(Looper.getMainLooper())
        updateRunnable = object : Runnable {
            override fun run() {
                displayCurrentTime()
                handler?.postDelayed(this, 1000) // 每秒更新一次
            }
        }
        // The first tick runs right away instead of after one second, so the clock text is filled
        // in as soon as the screen opens.
        updateRunnable?.run()
    }

    private fun stopRealTimeDisplay() {
        // When updateRunnable is already null the elvis return leaves at once, so a second call
        // changes nothing.
        handler?.removeCallbacks(updateRunnable ?: return)
        handler = null
        updateRunnable = null
    }

    private fun displayCurrentTime() {
        // The pattern is fixed but the locale is the device default, so the digit shapes can
        // follow the user's locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        currentTimeText.text = sdf.format(Date())
    }

    private fun initViews() {
        backButton = findViewById(R.id.back_button)
        verifyButton = findViewById(R.id.verify_button)
        resultText = findViewById(R.id.result_text)
        progressBar = findViewById(R.id.progress_bar)
        currentTimeText = findViewById(R.id.current_time_text)
    }

    private fun verifyTime() {
        Log.d(TAG, "verifyTime: Starting time verification process")

        // 获取当前时间戳(毫秒)
        val timestampMs = System.currentTimeMillis()

        // This stops a click that arrives while the screen is closing from starting a request
        // whose reply would touch dead views.
        if (isFinishing || isDestroyed) {
            Log.w(TAG, "verifyTime: Activity is finishing or destroyed, skipping verification")
            return
        }

        val token = getToken()
        // Without a token no request is sent and only a toast is shown, so resultText keeps
        // whatever it showed before.
        if (token.isNullOrEmpty()) {
            Log.e(TAG, "Token is null or empty")
            runOnUiThread {
                Toast.makeText(this, "用户未登录", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // 构建API端点
        val baseUrl = ApiConfig.getApiUrl("/api/time/difference")

        // 构建请求参数进行签名
        val params = mutableMapOf<String, String>()
        // The map feeds only the signed branch below; it holds the timestamp plus the device brand
        // and model.
        params["timestamp"] = timestampMs.toString()

        // 收集设备信息
        params["deviceBrand"] = android.os.Build.BRAND
        params["deviceModel"] = android.os.Build.MODEL

        // 创建OkHttpClient
        val client = ApiConfig.newHttpClient()

        Log.d(TAG, "verifyTime: Making API request to $baseUrl")

        // 构建请求
        val requestBuilder = Request.Builder()
            .url(baseUrl)
            .get()
            .addHeader("token", token)

        // 如果有安全码，使用签名URL
        val request = if (securityCode != null) {
            // The non-null assertion rests on the check just above, since securityCode is assigned
            // only in onCreate.
            val signedUrl = RequestSecurityHelper.signGetRequest(baseUrl, params, securityCode!!)
            requestBuilder.url(signedUrl).get().build()
        } else {
            // 否则使用普通URL
            val url = "$baseUrl?timestamp=$timestampMs"
            requestBuilder.url(url).get().build()
        }

        // 发送GET请求
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "verifyTime: Network request failed", e)
                runOnUiThread {
                    // The reply can arrive after the user has left, so the lifecycle is checked
                    // again on the UI thread before any view is touched.
                    if (isFinishing || isDestroyed) {
                        Log.w(
                            TAG,
                            "verifyTime: Activity is finishing or destroyed, skipping UI update"
                        )
                        return@runOnUiThread
                    }

                    progressBar.visibility = View.GONE
                    verifyButton.isEnabled = true

                    resultText.text = "时间验证失败：网络错误"
                    resultText.setTextColor(getColor(android.R.color.holo_red_dark))
                    resultText.visibility = View.VISIBLE

                    Toast.makeText(
                        this@TimeVerificationActivity,
                        "网络请求失败: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()

                    Log.d(
                        TAG,
                        "verifyTime: UI updated with error - network failure"
                    )
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response, so the body string is read here on the worker thread
                // and is not read after the close.
                response.use {
                    val responseBody = response.body?.string()
                    Log.d(
                        TAG,
                        "verifyTime: Received response with code ${response.code}"
                    )

                    runOnUiThread {
                        if (isFinishing || isDestroyed) {
                            Log.w(
                                TAG,
                                "verifyTime: Activity is finishing or destroyed, skipping UI update"
                            )
                            return@runOnUiThread
                        }

                        progressBar.visibility = View.GONE
                        verifyButton.isEnabled = true

                        // 获取最新的手机号
                        mobilePhone = UserInfoManager.getInstance().mobilePhone

                        Log.d(
                            TAG,
                            "verifyTime: UI updated - progress bar hidden, button enabled"
                        )

                        // An HTTP error or an empty body skips parsing and goes straight to the
                        // server-error message.
                        if (response.isSuccessful && responseBody != null) {
                            try {
                                Log.d(
                                    TAG,
                                    "verifyTime: Response body: $responseBody"
                                )

                                // 使用 ApiResponseTypes 解析响应
                                val apiResponse = Gson().fromJson<ApiResponse<TimeDifferenceResponse>>(
                                    responseBody,
                                    ApiResponseTypes.TIME_DIFFERENCE.type
                                )
                                Log.d(
                                    TAG,
                                    "verifyTime: Parsed response - code: ${apiResponse.code}, message: ${apiResponse.message}"
                                )

                                // The call counts as successful only when both the HTTP status and
                                // the code in the body say so and data is present.
                                if (apiResponse.code == 200 && apiResponse.data != null) {
                                    // 从 data 中获取时间差
                                    val timeDifferenceMs = apiResponse.data.differenceMs
                                    Log.d(
                                        TAG,
                                        "verifyTime: Time difference is ${timeDifferenceMs}ms"
                                    )

                                    // 时间差小于50毫秒视为用户时间准确
                                    if (abs(timeDifferenceMs) < 50) {
                                        resultText.text = "时间验证成功！设备时间准确。\n时间差: ${abs(timeDifferenceMs)} 毫秒"
                                        resultText.setTextColor(getColor(android.R.color.holo_green_dark))

                                        Log.d(
                                            TAG,
                                            "verifyTime: Time verification successful - time is accurate"
                                        )
                                    } else {
                                        // 时间不准确，保存时间差
                                        Log.d(
                                            TAG,
                                            "verifyTime: Time is not accurate, saving time difference $timeDifferenceMs ms"
                                        )

                                        // A new file is opened by the phone number read on this
                                        // response; when a gap under 50 ms passes, an older saved
                                        // differenceMs is left as it was.
                                        val editor =
                                            getSharedPreferences("user_info_$mobilePhone", MODE_PRIVATE).edit()
                                        editor.putLong("differenceMs", timeDifferenceMs)
                                        editor.apply()

                                        Log.d(
                                            TAG,
                                            "verifyTime: Time difference saved to SharedPreferences"
                                        )

                                        resultText.text = "时间验证失败！设备时间不准确。\n时间差: ${abs(timeDifferenceMs)} 毫秒"
                                        resultText.setTextColor(getColor(android.R.color.holo_red_dark))
                                    }
                                } else {
                                    resultText.text = "时间验证失败：${apiResponse.message}"
                                    resultText.setTextColor(getColor(android.R.color.holo_red_dark))

                                    Log.w(
                                        TAG,
                                        "verifyTime: API returned error - ${apiResponse.message}"
                                    )
                                }
                            } catch (e: Exception) {
                                resultText.text = "时间验证失败：解析响应数据出错"
                                resultText.setTextColor(getColor(android.R.color.holo_red_dark))

                                Toast.makeText(
                                    this@TimeVerificationActivity,
                                    "解析响应数据失败",
                                    Toast.LENGTH_SHORT
                                ).show()

                                Log.e(
                                    TAG,
                                    "verifyTime: Failed to parse response",
                                    e
                                )
                            }
                        } else {
                            resultText.text = "时间验证失败：服务器响应错误"
                            resultText.setTextColor(getColor(android.R.color.holo_red_dark))

                            Toast.makeText(
                                this@TimeVerificationActivity,
                                "服务器响应错误: ${response.message}",
                                Toast.LENGTH_SHORT
                            ).show()

                            Log.e(
                                TAG,
                                "verifyTime: Server returned error response - code: ${response.code}, message: ${response.message}"
                            )
                        }

                        // This is set once after every branch, so success, API error, parse error
                        // and HTTP error all make the message visible.
                        resultText.visibility = View.VISIBLE

                        Log.d(
                            TAG,
                            "verifyTime: Final result displayed to user"
                        )
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The pending tick is removed here; otherwise the self-posting runnable would keep the
        // activity reachable from the main looper.
        stopRealTimeDisplay()
    }
}
