/*
 * Robolectric tests drive the account screens end to end against TestServer. Each test signs a
 * phone in, starts the real activities, clicks their views and waits with TestServer.idleUntil for
 * the asynchronous replies. They cover the account page and its menu, signing out, an unknown
 * token, the help QR copy, and account cancellation with a right and a wrong SMS code. Each test
 * uses its own phone number.
 */
package com.pelnotec.app.security

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnotec.app.security.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * The Robolectric application, used to read preferences, strings and the clipboard.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup runs the activity through create, start and resume, so the views and first requests
     * from onCreate exist when it returns.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Clicks the menu row with [title] through the activity's own adapter. */
    private fun clickMenu(activity: UserInfoActivity, title: String): Intent? {
        val recycler = activity.findViewById<RecyclerView>(R.id.menu_recycler_view)
        @Suppress("UNCHECKED_CAST")
        val adapter = recycler.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(recycler, 0)
        // Binds the one holder to each position until its title matches; first throws if no row
        // has that title, which fails the test.
        val position = (0 until adapter.itemCount).first {
            adapter.bindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(R.id.title_text).text == title
        }
        adapter.bindViewHolder(holder, position)
        // performClick fires the listener set when the row was bound. nextStartedActivity returns
        // the intent it started, or null if none.
        holder.itemView.performClick()
        return shadowOf(activity).nextStartedActivity
    }

    private fun userInfoScreen(): UserInfoActivity {
        val activity = start(UserInfoActivity::class.java)
        // The account screen fills the phone text asynchronously, so the helper waits until that
        // text is non-empty.
        assertTrue(TestServer.idleUntil { activity.text(R.id.phone_number_text).isNotEmpty() })
        return activity
    }

    @Test
    fun accountInfoShowsTheUserAndTheMenuOpensEachScreen() {
        val user = TestServer.signIn("13800000011")
        val activity = userInfoScreen()
        // Only the middle four digits are masked.
        assertEquals("手机号：138****0011", activity.text(R.id.phone_number_text))
        assertEquals("已认证", activity.text(R.id.authentication_status_text))
        // Only the format of the registration time is checked, not its value.
        assertTrue(activity.text(R.id.register_time_text).matches(Regex("注册时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals("序列号：${user.appUserId}", activity.text(R.id.serial_number_text))
        assertEquals("设备ID：${user.equipmentId}", activity.text(R.id.equipment_id_text))

        // 隐私条款: the consent dialog's policy, rendered the same way, with working links.
        val policy = start(PrivacyPolicyActivity::class.java, clickMenu(activity, "隐私条款"))
        val content = policy.findViewById<TextView>(R.id.privacy_content_text)
        val dialogText = Html.fromHtml(SplashActivity.getPrivacyPolicyContent(), Html.FROM_HTML_MODE_LEGACY).toString()
        assertEquals(dialogText, content.text.toString())
        assertTrue(content.text.contains("support@sampleplay.example"))
        assertTrue(content.movementMethod is LinkMovementMethod)

        // 关于: app name and the package's version; back returns.
        val about = start(AboutActivity::class.java, clickMenu(activity, "关于"))
        assertEquals(app.getString(R.string.app_name), about.text(R.id.app_name))
        assertEquals("版本：1.0", about.text(R.id.app_version))
        about.findViewById<android.view.View>(R.id.back_button).performClick()
        assertTrue(about.isFinishing)

        // Each remaining menu row must launch its own screen, and that screen must start without
        // error.
        val expected = mapOf(
            "校准时间" to TimeVerificationActivity::class.java,
            "帮助" to HelpActivity::class.java,
            "注销" to LogoutActivity::class.java
        )
        for ((title, screen) in expected) {
            val intent = clickMenu(activity, title)
            // The title is the assert message, so a failure names the menu row.
            assertEquals(title, screen.name, intent?.component?.className)
            start(screen, intent)
        }
    }

    @Test
    fun signingOutClearsTheTokenAndOpensLogin() {
        TestServer.signIn("13800000012")
        val activity = userInfoScreen()
        val intent = clickMenu(activity, "退出")!!
        assertEquals(LoginActivity::class.java.name, intent.component?.className)
        // Intent flags are bit masks, so the test only asks that CLEAR_TASK is among them.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(TokenManager.getInstance().getToken())
        // Both the in-memory token and the app_token preferences file are checked, so signing out
        // must clear both.
        assertNull(app.getSharedPreferences("app_token", Context.MODE_PRIVATE).getString("token", null))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anUnknownTokenSendsTheAccountScreenToLogin() {
        TestServer.signIn("13800000013")
        // Replaces the real token with one the server does not know, so the account screen's
        // request is refused.
        TokenManager.getInstance().setToken("no-such-token")
        val activity = start(UserInfoActivity::class.java)
        // Waits for the screen to finish on its own, then checks that it opened LoginActivity and
        // showed the expired-login toast.
        assertTrue(TestServer.idleUntil { activity.isFinishing })
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingTheHelpQrCodeCopiesItsText() {
        val help = start(HelpActivity::class.java)
        help.findViewById<android.view.View>(R.id.qr_code_image).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("support@sampleplay.example", clipboard.primaryClip?.getItemAt(0)?.text.toString())
        assertEquals("已复制内容: support@sampleplay.example", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Walks the real path to the code screen. The logout screen's continue button starts disabled,
     * is enabled by the agreement checkbox, and launches the code screen with operation=logout.
     */
    private fun verificationScreen(phone: String): VerificationCodeActivity {
        TestServer.signIn(phone)
        val logout = start(LogoutActivity::class.java)
        val continueButton = logout.findViewById<Button>(R.id.continue_button)
        assertEquals("手机号：$phone", logout.text(R.id.phone_number_display_text))
        assertFalse(continueButton.isEnabled)
        logout.findViewById<CheckBox>(R.id.agreement_checkbox).performClick()
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()
        val intent = shadowOf(logout).nextStartedActivity
        assertEquals("logout", intent.getStringExtra("operation"))
        val screen = start(VerificationCodeActivity::class.java, intent)
        assertEquals("手机号：${phone.replaceRange(3, 7, "****")}", screen.text(R.id.phone_number_text))
        return screen
    }

    /**
     * Types the code and presses confirm, which reaches cancelAccount only because the screen was
     * opened for logout.
     */
    private fun VerificationCodeActivity.confirm(code: String) {
        findViewById<EditText>(R.id.et_code).setText(code)
        findViewById<Button>(R.id.confirm_button).performClick()
    }

    @Test
    fun cancellingTheAccountDeletesItOnTheServerAndHere() {
        val phone = "13800000014"
        val screen = verificationScreen(phone)
        val getCode = screen.findViewById<Button>(R.id.get_code_button)
        getCode.performClick()
        // The button locks at once, before any reply, because the countdown starts ahead of the
        // request.
        assertFalse(getCode.isEnabled)
        assertTrue(TestServer.idleUntil { ShadowToast.getTextOfLatestToast() == "验证码已发送" })
        assertTrue(getCode.text.endsWith("秒"))

        // lastSmsCode gives the code the server sent for this phone, so this is the right code.
        screen.confirm(StandInServer.lastSmsCode(phone)!!)
        assertTrue(TestServer.idleUntil { screen.isFinishing })
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        // The user must be gone from the server, and each local store that LoginActivity wrote
        // must be empty.
        assertNull(StandInServer.userByPhone(phone))
        assertNull(TokenManager.getInstance().getToken())
        assertTrue(app.getSharedPreferences("login_free", Context.MODE_PRIVATE).all.isEmpty())
        assertTrue(app.getSharedPreferences("user_info_$phone", Context.MODE_PRIVATE).all.isEmpty())
        assertNull(UserInfoManager.getInstance().getMobilePhone())
    }

    @Test
    fun cancellationNeedsTheRightCode() {
        val phone = "13800000015"
        val screen = verificationScreen(phone)
        // An empty code is rejected on the device with a toast.
        screen.confirm("")
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())

        // Picks a code that surely differs from the one sent: 111111 if the real one is 000000,
        // else 000000.
        screen.confirm(if (StandInServer.lastSmsCode(phone) == "000000") "111111" else "000000")
        assertTrue(TestServer.idleUntil { ShadowToast.getTextOfLatestToast() == "注销失败: 验证码错误" })
        // After a wrong code the screen stays open, and neither the server user nor the token is
        // removed.
        assertFalse(screen.isFinishing)
        assertNotNull(StandInServer.userByPhone(phone))
        assertNotNull(TokenManager.getInstance().getToken())
    }
}
