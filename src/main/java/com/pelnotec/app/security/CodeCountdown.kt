/*
 * Locks a code-request button for 60 seconds and shows the seconds left once per second. The
 * button unlocks when the timer finishes or when reset is called.
 */
package com.pelnotec.app.security

import android.os.CountDownTimer
import android.widget.Button

/**
 * 获取验证码按钮的 60 秒倒计时（与 BindGameActivity 的一致）：计时中按钮变灰不可点，结束或 reset 后恢复。
 */
class CodeCountdown(private val button: Button) {
    private var timer: CountDownTimer? = null

    fun start() {
        button.isEnabled = false
        button.backgroundTintList = button.context.getColorStateList(R.color.grey_500)
        timer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division shows whole seconds, e.g. 42300 ms left shows 42秒.
                button.text = "${millisUntilFinished / 1000}秒"
            }

            override fun onFinish() {
                reset()
            }
        }.start()
    }

    // 停止倒计时并恢复按钮（请求失败时）
    fun reset() {
        timer?.cancel()
        button.isEnabled = true
        button.text = "获取验证码"
        button.backgroundTintList = button.context.getColorStateList(R.color.orange_500)
    }

    /**
     * Stops the timer without restoring the button; the owning screens call it in onDestroy.
     */
    fun cancel() {
        timer?.cancel()
    }
}
