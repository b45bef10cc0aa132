package com.pelnotec.app.security

import androidx.appcompat.app.AppCompatActivity

/**
 * The screens that talk to the server as the signed-in user; getToken() is TokenManager's token.
 */
open class BaseActivity : AppCompatActivity() {
    fun getToken(): String? = TokenManager.getInstance().getToken()
}
