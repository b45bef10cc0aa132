/*
 * Shows the privacy policy from SplashActivity.getPrivacyPolicyContent as HTML, with a back button
 * that finishes the screen.
 */
package com.pelnotec.app.security

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * 隐私条款页面：与启动页同意弹窗相同的政策文本，同样以 HTML 渲染
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            finish()
        }

        val contentText = findViewById<TextView>(R.id.privacy_content_text)
        // 支持超链接点击
        contentText.movementMethod = LinkMovementMethod.getInstance()
        // The LinkMovementMethod set above is what makes the link spans from Html.fromHtml react
        // to taps. Without it the links show but do nothing.
        contentText.text = Html.fromHtml(SplashActivity.getPrivacyPolicyContent(), Html.FROM_HTML_MODE_LEGACY)
    }
}
