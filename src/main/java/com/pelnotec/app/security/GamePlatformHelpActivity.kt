/*
 * Shows a static help screen about game platforms. Its only behaviour is a close button that
 * finishes the activity and returns to the previous screen.
 */
package com.pelnotec.app.security

import android.os.Bundle
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

class GamePlatformHelpActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_platform_help)
        
        // 设置关闭按钮点击事件
        val closeButton = findViewById<ImageButton>(R.id.close_button)
        closeButton.setOnClickListener {
            finish()
        }
    }
}
