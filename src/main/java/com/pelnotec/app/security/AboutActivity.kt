/*
 * Shows the about screen. The back button only finishes the activity, and the version line is the
 * package manager's versionName for this package, shown after 版本：.
 */
package com.pelnotec.app.security

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * 关于页面：应用名称、版本号和出品公司
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            finish()
        }

        // 版本号取自包信息
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.app_version).text = "版本：${packageInfo.versionName}"
    }
}
