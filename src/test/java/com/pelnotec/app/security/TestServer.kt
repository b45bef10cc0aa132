package com.pelnotec.app.security

import android.content.Context
import android.os.Looper
import com.google.gson.Gson
import com.pelnotec.app.security.security.RequestSecurityHelper
import com.pelnotec.app.security.stubs.StandInServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test support: the stand-in server, a signed-in user, and waiting for OkHttp callbacks. */
object TestServer {
    /** An 18-digit ID number with a correct GB 11643 check digit. */
    const val VALID_ID_CARD = "11010519491231002X"

    private val client = OkHttpClient()

    /** Starts the stand-in server and points `api.base.url` and `ip.service.url` at it. */
    fun start(): String {
        val url = StandInServer.start()
        System.setProperty("api.base.url", url)
        System.setProperty("ip.service.url", url)
        return url
    }

    /** Signs [phone] in through the server (and certifies it) and stores it as LoginActivity does. */
    fun signIn(phone: String, certified: Boolean = true): AppUser {
        start()
        // Before login there is no token, and the request is signed with the shared key; the code
        // is then read straight from the server's memory.
        post("/api/sms/code", mapOf("mobilePhone" to phone), StandInServer.SHARED_KEY, null)
        val code = StandInServer.lastSmsCode(phone)!!
        var user = post("/api/appUser/login", mapOf("mobilePhone" to phone, "verificationCode" to code),
            StandInServer.SHARED_KEY, null).data!!
        // Users persist by phone within the server, so a phone already certified is not certified
        // again.
        if (certified && user.isCertification != 1) {
            post("/api/realNameAuth/authenticate",
                mapOf("name" to "张三", "idCode" to VALID_ID_CARD, "app_user_id" to user.appUserId!!),
                user.securityCode!!, user.token)
            // The login answer still says uncertified, so the local copy is updated by hand.
            user = user.copy(isCertification = 1)
        }
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so an activity started right after sees the values.
        app.getSharedPreferences("login_free", Context.MODE_PRIVATE).edit().putString("mobile_phone", phone).commit()
        app.getSharedPreferences("user_info_$phone", Context.MODE_PRIVATE).edit()
            .putString("app_user_id", user.appUserId)
            .putString("securityCode", user.securityCode)
            .putString("equipment_id", user.equipmentId)
            .putString("is_certification", if (user.isCertification == 1) "1" else "0")
            .commit()
        TokenManager.getInstance().init(app)
        TokenManager.getInstance().setToken(user.token!!)
        UserInfoManager.getInstance().apply {
            setMobilePhone(phone)
            setAppUserId(user.appUserId)
            setCertification(if (user.isCertification == 1) "1" else "0")
        }
        return user
    }

    /** Idles the main looper with short sleeps until [condition] holds or [timeoutMs] passes. */
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
        // Uses the real wall clock rather than looper time, and sleeps between checks so
        // background threads can post their results.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    private fun post(path: String, params: Map<String, String>, key: String, token: String?): ApiResponse<AppUser> {
        val builder = Request.Builder().url(ApiConfig.getApiUrl(path))
        if (token != null) builder.addHeader("token", token)
        val request = RequestSecurityHelper.signAndEncryptPostFormRequest(builder, params, key).build()
        client.newCall(request).execute().use { response ->
            val answer = Gson().fromJson<ApiResponse<AppUser>>(response.body!!.string(), ApiResponseTypes.APP_USER.type)
            // Throws IllegalStateException naming the path and the server's message whenever the
            // business code in the body is not 200.
            check(answer.code == 200) { "$path: ${answer.message}" }
            return answer
        }
    }
}
