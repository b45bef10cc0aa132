/*
 * Drives LoginActivity through SMS sign-in against TestServer. After a success, it checks the
 * started main screen, the stored token, both prefs files and the UserInfoManager singleton. setUp
 * clears the token and the singleton's fields before each test, so no test sees the user from an
 * earlier one. A wrong code or an unticked agreement must leave the screen open with no user
 * created on the server.
 */
package com.pelnotec.app.security

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.pelnotec.app.security.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestServer.start()
        TokenManager.getInstance().init(app)
        TokenManager.getInstance().clearToken()
        // These singletons keep their state across tests in one process, so they are reset by
        // hand.
        UserInfoManager.getInstance().apply { setMobilePhone(null); setAppUserId(null); setCertification(null) }
    }

    private fun LoginActivity.type(phone: String, code: String = "") {
        findViewById<EditText>(R.id.et_phone).setText(phone)
        findViewById<EditText>(R.id.et_code).setText(code)
    }

    /** Asks for an SMS code through the screen and returns the code the stand-in "sent". */
    private fun LoginActivity.requestCode(phone: String): String {
        // Entering only the phone also empties the code field, because type defaults code to an
        // empty string.
        type(phone)
        findViewById<Button>(R.id.btn_get_code).performClick()
        assertTrue(TestServer.idleUntil { ShadowToast.getTextOfLatestToast() == "验证码已发送" })
        return StandInServer.lastSmsCode(phone)!!
    }

    @Test
    fun signInStoresTheUserAndOpensMain() {
        val phone = "13700000011"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val code = login.requestCode(phone)
        val getCode = login.findViewById<Button>(R.id.btn_get_code)
        assertFalse(getCode.isEnabled)
        // Advancing the main looper by 60 seconds lets the resend countdown run out. After that
        // the button is enabled again and shows its first label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(getCode.isEnabled)
        assertEquals("获取验证码", getCode.text.toString())
        login.type(phone, code)
        login.findViewById<CheckBox>(R.id.cb_privacy_policy).isChecked = true
        login.findViewById<Button>(R.id.btn_login_register).performClick()
        assertTrue(TestServer.idleUntil { shadowOf(login).peekNextStartedActivity() != null })

        val intent = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(login.isFinishing)
        val user = StandInServer.userByPhone(phone)!!
        // The signed-in phone goes to a shared file, while the user's data goes to a file named
        // after that phone, such as user_info_13700000011.
        assertEquals(phone, app.getSharedPreferences("login_free", Context.MODE_PRIVATE).getString("mobile_phone", null))
        val prefs = app.getSharedPreferences("user_info_$phone", Context.MODE_PRIVATE)
        assertEquals(user.appUserId, prefs.getString("app_user_id", null))
        assertEquals(user.securityCode, prefs.getString("securityCode", null))
        assertEquals(user.equipmentId, prefs.getString("equipment_id", null))
        assertEquals("0", prefs.getString("is_certification", null))
        assertEquals(PublicIpAddressUtil.ipToLong("127.0.0.1"), prefs.getLong("code", 0))
        assertEquals(user.appUserId, UserInfoManager.getInstance().appUserId)
        assertEquals("0", UserInfoManager.getInstance().isCertification())

        // MainActivity finds the stored token and stays.
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().isFinishing)
    }

    @Test
    fun wrongCodeStaysWithTheServersMessage() {
        val phone = "13700000012"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val code = login.requestCode(phone)
        login.type(phone, if (code == "000000") "111111" else "000000")
        login.findViewById<CheckBox>(R.id.cb_privacy_policy).isChecked = true
        login.findViewById<Button>(R.id.btn_login_register).performClick()
        assertTrue(TestServer.idleUntil { ShadowToast.getTextOfLatestToast().contains("验证码错误") })
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(TokenManager.getInstance().getToken())
        // No user exists on the server after a wrong code, so an account is only created by a
        // successful sign-in.
        assertNull(StandInServer.userByPhone(phone))
    }

    @Test
    fun untickedAgreementSendsNothing() {
        val phone = "13700000013"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(phone, "123456")
        login.findViewById<Button>(R.id.btn_login_register).performClick()
        // Checked without waiting, because the agreement check runs before any request is made.
        assertEquals("请阅读并同意隐私条款", ShadowToast.getTextOfLatestToast())

        // Even with the right code, nothing is sent while the agreement is unticked.
        login.type(phone, login.requestCode(phone))
        login.findViewById<Button>(R.id.btn_login_register).performClick()
        // Waits a bounded time with a condition that never holds, so a request, had one been sent,
        // would have reached the server before the checks.
        TestServer.idleUntil(500) { false }
        assertNull(StandInServer.userByPhone(phone))
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
