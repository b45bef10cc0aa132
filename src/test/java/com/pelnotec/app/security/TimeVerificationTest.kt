package com.pelnotec.app.security

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TimeVerificationTest {

    /** Taps verify, the device clock [offsetMs] away from the server's; the result and the stored difference. */
    private fun verify(phone: String, offsetMs: Long = 0): Pair<String, Long?> {
        TestServer.signIn(phone)
        val activity = Robolectric.buildActivity(TimeVerificationActivity::class.java).setup().get()
        val result = activity.findViewById<TextView>(R.id.result_text)
        assertEquals(View.GONE, result.visibility)
        assertTrue(activity.findViewById<TextView>(R.id.current_time_text).text.isNotEmpty())
        if (offsetMs != 0L) SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + offsetMs)
        activity.findViewById<View>(R.id.verify_button).performClick()
        assertTrue(TestServer.idleUntil { result.visibility == View.VISIBLE })
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_info_$phone", Context.MODE_PRIVATE)
        return result.text.toString() to prefs.all["differenceMs"] as Long?
    }

    /**
     * The device clock is Robolectric's SystemClock here: the two app classes that read the clock
     * for this job are instrumented, so their System.currentTimeMillis() is the clock the test
     * sets. The stand-in server keeps the real clock.
     */
    @Test
    @Config(instrumentedPackages = [
        "com.pelnotec.app.security.TimeVerificationActivity",
        "com.pelnotec.app.security.security.RequestSecurityHelper"
    ])
    fun aClockOffByFiveSecondsIsStored() {
        val (text, stored) = verify("13800000021", 5000)
        assertTrue(text, text.startsWith("时间验证失败！设备时间不准确。"))
        assertTrue("$stored", stored!! in 50..5000)
        assertTrue(text, text.endsWith("时间差: $stored 毫秒"))
    }

    @Test
    fun anAccurateClockIsReportedAndNothingStored() {
        val (text, stored) = verify("13800000022")
        assertTrue(text, text.startsWith("时间验证成功！设备时间准确。"))
        assertNull(stored)
    }
}
