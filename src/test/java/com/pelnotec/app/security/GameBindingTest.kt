/*
 * Drives the game-binding, unbinding, real-name and slider-captcha screens end to end under
 * Robolectric, and checks each outcome both on screen and in StandInServer's records. The helpers
 * chain in a fixed order. openBindScreen fills the form. passSlider clicks get-code, plays the
 * slider activity by calling its JavaScript bridge directly, and hands the slider's result back to
 * the bind screen. bindThroughScreen then submits the SMS code that was sent and returns whatever
 * the bind screen started. Asynchronous work is awaited through wait, and most tests sign a user
 * in through TestServer first so the screens act for that user.
 */
package com.pelnotec.app.security

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnotec.app.security.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 6, 7, 8, 15 and 19 against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GameBindingTest {
    /**
     * Fails the test at once if TestServer.idleUntil returns false, so a condition that never
     * comes true cannot let the test carry on with stale state.
     */
    private fun wait(condition: () -> Boolean) = assertTrue(TestServer.idleUntil(condition = condition))

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Gives an empty string when no toast has been shown, so callers can use startsWith without a
     * null check.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString() ?: ""

    /**
     * The reserved phone is split across the three phone fields as 3, 4 and the rest, so
     * "13800000001" becomes "138", "0000" and "0001". A reserved string shorter than seven
     * characters makes substring throw.
     */
    private fun openBindScreen(game: String, account: String, password: String, reserved: String,
                               intent: Intent? = null): BindGameActivity {
        val bind = Robolectric.buildActivity(BindGameActivity::class.java, intent).setup().get()
        bind.type(R.id.game_name_input, game)
        bind.type(R.id.account_input, account)
        bind.type(R.id.password_input, password)
        bind.type(R.id.phone_input_1, reserved.substring(0, 3))
        bind.type(R.id.phone_input_2, reserved.substring(3, 7))
        bind.type(R.id.phone_input_3, reserved.substring(7))
        return bind
    }

    /** Account check, then the slider's token back to the bind screen; returns the SMS code sent. */
    private fun passSlider(bind: BindGameActivity, reserved: String): String {
        // Remembers the code already on file for this phone, so the later wait only ends once a
        // new SMS has been sent.
        val before = StandInServer.lastSmsCode(reserved)
        bind.findViewById<Button>(R.id.get_verification_code_button).performClick()
        // The account check runs asynchronously, and the slider is only started for result once
        // the server accepts the account and reserved phone; the wrong-phone test shows no slider
        // otherwise.
        wait { shadowOf(bind).peekNextStartedActivityForResult() != null }
        val request = shadowOf(bind).nextStartedActivityForResult.intent
        assertEquals(SliderVerification::class.java.name, request.component!!.className)
        // Builds the slider from the exact intent the bind screen sent, so its extras reach the
        // slider unchanged.
        val slider = Robolectric.buildActivity(SliderVerification::class.java, request).setup().get()
        // The next statement calls the bridge as the page would after a successful drag, so the
        // HTML slider itself never has to run.
        val webView = slider.findViewById<WebView>(R.id.webview)
        (shadowOf(webView).getJavascriptInterface("testInterface") as SliderVerification.CaptchaJsInterface)
            .getCaptchaVerifyParam("token-1")
        wait { slider.isFinishing }
        // Delivers the slider's result code and data to the bind screen under the original
        // request, which is what leads to the SMS being sent.
        shadowOf(bind).receiveResult(request, shadowOf(slider).resultCode, shadowOf(slider).resultIntent)
        wait { StandInServer.lastSmsCode(reserved) != before }
        // A disabled get-code button shows that the resend countdown has started.
        assertFalse(bind.findViewById<Button>(R.id.get_verification_code_button).isEnabled)
        return StandInServer.lastSmsCode(reserved)!!
    }

    /**
     * Fills the form, passes the slider, enters the code that was actually sent and submits.
     * Returns the intent the bind screen started as it finished, or null if it started none.
     */
    private fun bindThroughScreen(game: String, account: String, password: String, reserved: String,
                                  intent: Intent? = null): Intent {
        val bind = openBindScreen(game, account, password, reserved, intent)
        bind.type(R.id.verification_code_input, passSlider(bind, reserved))
        bind.findViewById<Button>(R.id.submit_button).performClick()
        wait { bind.isFinishing }
        return shadowOf(bind).nextStartedActivity
    }

    /**
     * Forces a measure and layout pass at a fixed 1080 by 1920 size. Without it the RecyclerView
     * has created no view holders, and findViewHolderForAdapterPosition returns null.
     */
    private fun rows(main: MainActivity): RecyclerView {
        val list = main.findViewById<RecyclerView>(R.id.game_list_recycler_view)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    @Test
    fun bindingAGameAccountShowsItInTheMainList() {
        val user = TestServer.signIn("13700000601")
        val start = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        start.findViewById<Button>(R.id.bind_game_button).performClick()
        // The bind screen is started for result, and that same intent is passed on below so
        // BindGameActivity gets whatever extras MainActivity put on it.
        val open = shadowOf(start).nextStartedActivityForResult.intent
        assertEquals(BindGameActivity::class.java.name, open.component!!.className)
        val next = bindThroughScreen("18day", "player01", "pass1234", "13800000001", open)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Confirms the binding reached the server, separately from what the list shows.
        assertEquals(listOf("player01"), StandInServer.bindings(user.appUserId!!).map { it.gameAccount })
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The list fills asynchronously after the main screen loads its bindings.
        wait { rows(main).adapter!!.itemCount == 1 }
        val row = rows(main).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("player01", row.findViewById<TextView>(R.id.game_account).text.toString())
        // The platform column shows the game name that was typed into the bind form.
        assertEquals("18day", row.findViewById<TextView>(R.id.platform).text.toString())
    }

    @Test
    fun wrongReservedPhoneOrSmsCodeKeepsTheBindScreen() {
        val user = TestServer.signIn("13700000602")
        // 13800000009 does not match the reserved phone StandInServer holds for player02, so the
        // account check fails before any slider opens.
        val wrongPhone = openBindScreen("18day", "player02", "pass5678", "13800000009")
        wrongPhone.findViewById<Button>(R.id.get_verification_code_button).performClick()
        wait { toast().startsWith("验证失败") }
        assertEquals("验证失败: 游戏账号与预留手机号不匹配", toast())
        assertNull(shadowOf(wrongPhone).peekNextStartedActivityForResult())

        val bind = openBindScreen("18day", "player02", "pass5678", "13800000002")
        val code = passSlider(bind, "13800000002")
        // Picks a code that is sure to differ from the one sent: "000000", unless that was the
        // real code, in which case "111111".
        bind.type(R.id.verification_code_input, if (code == "000000") "111111" else "000000")
        val submit = bind.findViewById<Button>(R.id.submit_button)
        submit.performClick()
        wait { toast().startsWith("绑定失败") }
        assertEquals("绑定失败: 验证码错误", toast())
        assertFalse(bind.isFinishing)
        // A failed submit enables the button again so the user can retry.
        assertTrue(submit.isEnabled)
        assertTrue(StandInServer.bindings(user.appUserId!!).isEmpty())

        // without a stored security code the get-code button only says so
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info_13700000602", Context.MODE_PRIVATE)
            .edit().remove("securityCode").commit()
        // The securityCode key was just removed from the prefs file named after the signed-in
        // phone, so the next get-code click stops before any request.
        val noKey = openBindScreen("18day", "player02", "pass5678", "13800000002")
        noKey.findViewById<Button>(R.id.get_verification_code_button).performClick()
        // Checked without waiting, because this rejection happens synchronously in the click
        // handler.
        assertEquals("安全码不存在", toast())
        assertNull(shadowOf(noKey).peekNextStartedActivityForResult())
    }

    @Test
    fun helpButtonOpensPlatformHelpAndCloseReturns() {
        TestServer.signIn("13700000603")
        val bind = Robolectric.buildActivity(BindGameActivity::class.java).setup().get()
        bind.findViewById<ImageButton>(R.id.help_button).performClick()
        // Help is opened with a plain start, not for result.
        val help = shadowOf(bind).nextStartedActivity
        assertEquals(GamePlatformHelpActivity::class.java.name, help.component!!.className)
        val screen = Robolectric.buildActivity(GamePlatformHelpActivity::class.java, help).setup().get()
        screen.findViewById<ImageButton>(R.id.close_button).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun unbindingFromAMainListRowRemovesTheBindingAndRefreshesTheList() {
        val phone = "13700000604"
        val user = TestServer.signIn(phone)
        // Binds through the screens first, so the main list has exactly one row to act on.
        bindThroughScreen("18day", "player02", "pass5678", "13800000002")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        wait { rows(main).adapter!!.itemCount == 1 }
        // Tapping the row's arrow starts the unbind screen for result with request code 1002.
        rows(main).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.right_arrow).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(1002, started.requestCode)
        val unbind = Robolectric.buildActivity(UnbindVerificationActivity::class.java, started.intent).setup().get()
        // The phone keeps its first three and last four digits, so 13700000604 shows as
        // 137****0604.
        assertEquals("手机号：137****0604", unbind.findViewById<TextView>(R.id.phone_number_text).text.toString())
        val before = StandInServer.lastSmsCode(phone)
        val getCode = unbind.findViewById<Button>(R.id.get_code_button)
        getCode.performClick()
        // The unbind code goes to the signed-in user's own phone, not to the reserved phone used
        // when binding.
        wait { StandInServer.lastSmsCode(phone) != before }
        assertFalse(getCode.isEnabled)
        val code = StandInServer.lastSmsCode(phone)!!
        unbind.type(R.id.et_code, if (code == "000000") "111111" else "000000")
        unbind.findViewById<Button>(R.id.confirm_button).performClick()
        wait { toast().startsWith("解绑失败") }
        assertEquals("解绑失败: 验证码错误", toast())
        // A wrong code leaves the screen open so the right one can still be entered.
        assertFalse(unbind.isFinishing)
        unbind.type(R.id.et_code, code)
        unbind.findViewById<Button>(R.id.confirm_button).performClick()
        wait { unbind.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(unbind).resultCode)
        assertTrue(shadowOf(unbind).resultIntent.getBooleanExtra("unbind_success", false))
        assertTrue(StandInServer.bindings(user.appUserId!!).isEmpty())
        // Handing the result to the main screen under the original request makes it reload the
        // list, which then empties.
        shadowOf(main).receiveResult(started.intent, shadowOf(unbind).resultCode, shadowOf(unbind).resultIntent)
        wait { rows(main).adapter!!.itemCount == 0 }
    }

    @Test
    fun realNameAuthWithAValidIdCertifiesTheUser() {
        val phone = "13700000605"
        // certified = false leaves the user uncertified, so the submit has a change to make.
        TestServer.signIn(phone, certified = false)
        val auth = Robolectric.buildActivity(RealNameAuthActivity::class.java).setup().get()
        auth.type(R.id.et_name, "张三")
        auth.type(R.id.et_id_card, TestServer.VALID_ID_CARD)
        auth.type(R.id.et_confirm_id_card, TestServer.VALID_ID_CARD)
        auth.findViewById<Button>(R.id.btn_submit).performClick()
        wait { auth.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        // All three stores must agree: the in-memory UserInfoManager and the per-phone prefs file
        // hold the string "1", and the server record holds the number 1.
        assertEquals("1", UserInfoManager.getInstance().isCertification)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_info_$phone", Context.MODE_PRIVATE)
        assertEquals("1", prefs.getString("is_certification", null))
        assertEquals(1, StandInServer.userByPhone(phone)!!.isCertification)
    }

    @Test
    fun invalidRealNameInputShowsEveryErrorWithoutARequest() {
        val phone = "13700000606"
        TestServer.signIn(phone, certified = false)
        val auth = Robolectric.buildActivity(RealNameAuthActivity::class.java).setup().get()
        // The name is left empty and the two ID numbers are malformed and unequal, so all three
        // checks fail on one submit.
        auth.type(R.id.et_id_card, "12345")
        auth.type(R.id.et_confirm_id_card, "54321")
        auth.findViewById<Button>(R.id.btn_submit).performClick()
        // All three error texts are shown together, not just the first failure.
        for ((id, text) in listOf(R.id.name_error_text to "请输入姓名", R.id.id_card_error_text to "身份证号格式不正确",
                R.id.confirm_id_card_error_text to "两次输入的身份证号不一致")) {
            val error = auth.findViewById<TextView>(id)
            assertEquals(View.VISIBLE, error.visibility)
            assertEquals(text, error.text.toString())
        }
        // Idles for a bounded time with a condition that never holds, so a request that had been
        // sent would have come back before the negative checks.
        TestServer.idleUntil(300) { false }
        assertEquals(0, ShadowToast.shownToastCount())
        assertFalse(auth.isFinishing)
        assertEquals(0, StandInServer.userByPhone(phone)!!.isCertification)
    }

    @Test
    fun sliderBridgeReturnsTheTokenAndFailureKeepsItOpen() {
        val slider = Robolectric.buildActivity(SliderVerification::class.java).setup().get()
        val webView = slider.findViewById<WebView>(R.id.webview)
        // The slider loads a bundled asset page, not a remote URL.
        val page = shadowOf(webView).lastLoadedUrl
        assertEquals("file:///android_asset/captcha_slider.html", page)
        // Opening the asset throws if the page is not packaged, so this proves the URL names a
        // real file.
        RuntimeEnvironment.getApplication().assets.open(page.removePrefix("file:///android_asset/")).close()
        val bridge = shadowOf(webView).getJavascriptInterface("testInterface") as SliderVerification.CaptchaJsInterface
        // A failed drag only shows the error text, and the activity keeps running for another try.
        bridge.onCaptchaFailed("未拖到最右边")
        // Runs queued main-thread work before the error view is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, slider.findViewById<TextView>(R.id.error_message).visibility)
        assertFalse(slider.isFinishing)
        // A token finishes the slider with RESULT_OK and returns the token under
        // captchaVerifyParam, the result that passSlider hands to the bind screen.
        bridge.getCaptchaVerifyParam("abc123")
        wait { slider.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(slider).resultCode)
        assertEquals("abc123", shadowOf(slider).resultIntent.getStringExtra("captchaVerifyParam"))
    }

    @Test
    fun sliderCloseAndBackCancel() {
        val closed = Robolectric.buildActivity(SliderVerification::class.java).setup().get()
        // Both the close button and system back finish with RESULT_CANCELED, so no token is
        // returned.
        closed.findViewById<Button>(R.id.close_button).performClick()
        assertTrue(closed.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).resultCode)
        val back = Robolectric.buildActivity(SliderVerification::class.java).setup().get()
        back.onBackPressedDispatcher.onBackPressed()
        assertTrue(back.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
    }
}
