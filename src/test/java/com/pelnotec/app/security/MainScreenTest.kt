/*
 * Covers the main screen: the six-digit code from CodeGenerator, the bound-games list with its
 * copy and swipe actions, redirects to login, and how scanner results are routed. Tests that need
 * a binding create it straight through the API with post. post signs and encrypts each form with
 * RequestSecurityHelper, and the user is recorded in bound so the @After method can undo it. scan
 * builds a fresh MainActivity, taps scan, feeds a chosen scanner result back under the original
 * request, and returns whichever screen that started.
 */
package com.pelnotec.app.security

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.pelnotec.app.security.security.RequestSecurityHelper
import com.pelnotec.app.security.stubs.StandInServer
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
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
class MainScreenTest {
    private val phone = "13700000051"
    private var bound: AppUser? = null

    @Test
    fun codeIsSixDigitsStableInItsWindowAndChangesWithWindowAndSecret() {
        // Floors the time to the start of a 30-second window. 1_700_000_010_000 is already a
        // multiple of 30000, so t keeps that value, and t + 29999 is the last millisecond of the
        // same window.
        val t = 1_700_000_010_000L / 30000 * 30000
        val code = CodeGenerator.generateCode(phone, "secret", t, "dev1")
        assertEquals(code, CodeGenerator.generateCode(phone, "secret", t + 29999, "dev1"))
        assertTrue(code != CodeGenerator.generateCode(phone, "secret", t + 30000, "dev1"))
        assertTrue(code != CodeGenerator.generateCode(phone, "other", t, "dev1"))
        // a hundred windows: some codes start with 0, all keep six digits
        assertTrue((0 until 100).all { CodeGenerator.generateCode(phone, "secret", it * 30000L, "dev1").matches(Regex("\\d{6}")) })
    }

    @Test
    fun showsCodeAndBoundGamesCopiesTheCodeAndSwipesARowAway() {
        val user = TestServer.signIn(phone)
        bind(user)
        // The times taken before and after building the screen bracket the moment the code was
        // computed. The shown code must therefore match one of the two, even if a window boundary
        // passes in between.
        val t0 = System.currentTimeMillis()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = main.findViewById<TextView>(R.id.authenticator_code).text.toString()
        assertTrue(listOf(t0, System.currentTimeMillis())
            .map { CodeGenerator.generateCode(phone, user.securityCode!!, it, user.equipmentId!!) }.contains(shown))

        val list = main.findViewById<RecyclerView>(R.id.game_list_recycler_view)
        assertTrue(TestServer.idleUntil { list.adapter!!.itemCount == 1 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val row = list.findViewHolderForAdapterPosition(0)!!
        val text = { id: Int -> row.itemView.findViewById<TextView>(id).text.toString() }
        assertEquals("richman01", text(R.id.game_account))
        // Platform "2" from bind() is shown by its display name, not by the number.
        assertEquals("游戏富翁", text(R.id.platform))
        // The bind time is shown as a date only, in year-month-day form.
        assertTrue(text(R.id.bind_time).matches(Regex("\\d{4}-\\d{2}-\\d{2}")))

        main.findViewById<View>(R.id.copy_button).performClick()
        val clipboard = main.getSystemService(ClipboardManager::class.java)
        assertEquals(shown, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // the swipe callback MainActivity attached: left only, no drag; a swipe drops the row
        val helper = list.getItemDecorationAt(0) as ItemTouchHelper
        // The callback is held only in a private field, so it is read by reflection, and this line
        // depends on that field keeping its name in the library.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT), callback.getMovementFlags(list, row))
        // a row marked swiped shows its unbind button once rebound
        (list.adapter as GameItemAdapter).setSwipeState(0, true)
        // Laying the list out again rebinds the visible rows, which is when the swipe state takes
        // effect.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.unbind_button_background).visibility)
        // Calling onSwiped directly removes the row from the adapter at once, with no wait.
        callback.onSwiped(row, ItemTouchHelper.LEFT)
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun opensLoginWithoutTokenAndWhenTheServerRefusesIt() {
        TestServer.signIn(phone)
        // With no token, the signed-in user is sent to login synchronously during setup.
        TokenManager.getInstance().clearToken()
        var main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)

        TokenManager.getInstance().setToken("unknown-token") // the server answers 401
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A rejected token is only found out after an asynchronous request, hence the wait; the
        // screen clears the token before opening login.
        assertTrue(TestServer.idleUntil { shadowOf(main).peekNextStartedActivity() != null })
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(TokenManager.getInstance().getToken())
        assertTrue(main.isFinishing)
    }

    @Test
    fun scannedPlatformCodeOpensBindingWhenCertifiedElseRealNameAuth() {
        val json = """{"accountValue":"player01","gaming_platformValue":"1","mobile_phoneValue":"13800000001"}"""
        TestServer.signIn(phone)
        // The scanned JSON keys reach the bind screen under new extra names: accountValue becomes
        // account_value and gaming_platformValue becomes platform_value, while mobile_phoneValue
        // keeps its name.
        val bind = scan(Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, json), showScanner = true)!!
        assertEquals(BindGameActivity::class.java.name, bind.component!!.className)
        assertEquals("player01", bind.getStringExtra("account_value"))
        assertEquals("1", bind.getStringExtra("platform_value"))
        assertEquals("13800000001", bind.getStringExtra("mobile_phoneValue"))

        // Signing in a second, uncertified user makes the same scan open real-name auth instead of
        // binding.
        TestServer.signIn("13700000052", certified = false)
        val auth = scan(Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, json))!!
        assertEquals(RealNameAuthActivity::class.java.name, auth.component!!.className)
    }

    @Test
    fun emptyOrCancelledScansOnlyToastAndOtherResultsAreNoScan() {
        TestServer.signIn(phone)
        // A RESULT_OK with no scan text and a cancelled scan each show a toast and start nothing.
        assertNull(scan(Activity.RESULT_OK, Intent()))
        assertEquals("未识别到二维码内容", ShadowToast.getTextOfLatestToast())
        assertNull(scan(Activity.RESULT_CANCELED, null))
        assertEquals("扫描取消", ShadowToast.getTextOfLatestToast())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.more_button_layout).performClick()
        val more = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).clearNextStartedActivities()
        assertEquals(UserInfoActivity::class.java.name, more.intent.component!!.className)
        assertEquals(1004, more.requestCode)
        ShadowToast.reset()
        // A scan-shaped payload that arrives under request code 1004 is ignored. Nothing starts,
        // and since ShadowToast was reset just before, no toast appears either.
        shadowOf(main).receiveResult(more.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "{}"))
        assertNull(shadowOf(main).nextStartedActivity)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    /** Taps scan on a new main screen, hands the scanner's [result] back; the screen started next. */
    private fun scan(resultCode: Int, result: Intent?, showScanner: Boolean = false): Intent? {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.scan_button_layout).performClick()
        val scan = shadowOf(main).nextStartedActivityForResult
        // Dropping the scanner intent from the queue means the return value is only the screen the
        // result opened, or null.
        shadowOf(main).clearNextStartedActivities()
        assertEquals(ScannerActivity::class.java.name, scan.intent.component!!.className)
        assertEquals(1001, scan.requestCode)
        if (showScanner) {
            // When asked, also checks that the scanner screen builds around a
            // DecoratedBarcodeView.
            val scanner = Robolectric.buildActivity(ScannerActivity::class.java, scan.intent).setup().get()
            assertTrue(scanner.findViewById<View>(R.id.barcode_scanner) is DecoratedBarcodeView)
        }
        shadowOf(main).receiveResult(scan.intent, resultCode, result)
        return shadowOf(main).nextStartedActivity
    }

    /** Binds richman01 (platform 2) to [user] through the server; unbound again after the test. */
    private fun bind(user: AppUser) {
        // The SMS code for the reserved phone is requested with StandInServer.SHARED_KEY and no
        // token. The bind call itself is signed with the user's security code and carries the
        // user's token.
        post("/api/sms/code", mapOf("mobilePhone" to "13900000003"), StandInServer.SHARED_KEY, null)
        post("/api/userGameMapping/bind", mapOf("app_user_id" to user.appUserId!!, "platform" to "2",
            "gameAccount" to "richman01", "gamePassword" to "gold8888", "reservedPhone" to "13900000003",
            "mobilePhone" to phone, "verificationCode" to StandInServer.lastSmsCode("13900000003")!!),
            user.securityCode!!, user.token)
        // Recorded only after both calls returned code 200, so @After never tries to undo a
        // binding that was not made.
        bound = user
    }

    @After
    fun unbind() {
        val user = bound ?: return
        // The unbind code is sent to the account's own phone, the same number the unbind screen
        // shows.
        post("/api/sms/code", mapOf("mobilePhone" to phone), StandInServer.SHARED_KEY, null)
        post("/api/userGameMapping/unbind", mapOf("appUserId" to user.appUserId!!, "platform" to "2",
            "gameAccount" to "richman01", "verificationCode" to StandInServer.lastSmsCode(phone)!!),
            user.securityCode!!, user.token)
    }

    private fun post(path: String, params: Map<String, String>, key: String, token: String?) {
        val builder = Request.Builder().url(ApiConfig.getApiUrl(path))
        token?.let { builder.addHeader("token", it) }
        // Builds a signed, encrypted form request with the given key and runs it synchronously;
        // use closes the response afterwards.
        OkHttpClient().newCall(RequestSecurityHelper.signAndEncryptPostFormRequest(builder, params, key).build()).execute().use {
            // Checks the code field of the JSON ApiResponse body, not the HTTP status.
            assertEquals(200, Gson().fromJson(it.body!!.string(), ApiResponse::class.java).code)
        }
    }
}
