/*
 * Drives SplashActivity under Robolectric, moving the paused main looper forward in virtual time
 * past the splash delay. It then checks the consent dialog, the `is_authentication` flag in the
 * `app_config` preferences, and which activity is started next. The @Before step empties the
 * TokenManager and UserInfoManager singletons so that no token or phone number is left over from
 * an earlier setup.
 */
package com.pelnotec.app.security

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearSingletons() {
        TokenManager.getInstance().init(app)
        TokenManager.getInstance().clearToken()
        UserInfoManager.getInstance().setMobilePhone(null)
    }

    private fun startSplash(): Activity {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 1500 ms is enough, because the first test sees no dialog at 1400 ms and sees one at 1500
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        return activity
    }

    /**
     * Takes the next started intent from the shadow, giving null when the activity started
     * nothing.
     */
    private fun nextScreen(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun firstStartAsksConsentAfterTheDelayAndRemembersIt() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertNull(ShadowDialog.getLatestDialog())
        // Together with the 1400 ms step, this places the dialog between 1400 and 1500 ms after
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("同意", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Agreeing stores 1 under `is_authentication`, which a later start reads to skip the
        // dialog.
        assertEquals(1, app.getSharedPreferences("app_config", Context.MODE_PRIVATE).getInt("is_authentication", 0))
        assertEquals(LoginActivity::class.java.name, nextScreen(activity))

        // A later start goes on without asking again.
        val second = startSplash()
        // The latest dialog is still the first one, so the second start showed no new dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
        assertEquals(LoginActivity::class.java.name, nextScreen(second))
    }

    @Test
    fun refusingConsentClosesTheApp() {
        val activity = startSplash()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertNull(nextScreen(activity))
        // Refusing leaves the flag at its default of 0.
        assertEquals(0, app.getSharedPreferences("app_config", Context.MODE_PRIVATE).getInt("is_authentication", 0))
    }

    @Test
    fun storedUserSignsInSilentlyOnlyWithAToken() {
        // These preferences match what TestServer.signIn writes: a remembered phone plus that
        // phone's user_info file.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putInt("is_authentication", 1).commit()
        app.getSharedPreferences("login_free", Context.MODE_PRIVATE).edit().putString("mobile_phone", "13800000001").commit()
        app.getSharedPreferences("user_info_13800000001", Context.MODE_PRIVATE).edit()
            .putString("app_user_id", "7").putString("securityCode", "secret").putString("is_certification", "1").commit()

        // A stored user without a token still goes to login.
        assertEquals(LoginActivity::class.java.name, nextScreen(startSplash()))

        TokenManager.getInstance().setToken("token-7")
        // With a token, the splash goes to the main screen and loads the stored user ID and
        // certification into UserInfoManager.
        assertEquals(MainActivity::class.java.name, nextScreen(startSplash()))
        assertEquals("7", UserInfoManager.getInstance().appUserId)
        assertEquals("1", UserInfoManager.getInstance().isCertification())
    }
}
