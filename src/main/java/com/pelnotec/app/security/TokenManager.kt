/*
 * Keeps the login token in memory and copies it to a private preferences file named app_token.
 * init keeps the application context and loads any saved token; setToken and clearToken change the
 * memory copy first and then write or remove the stored value. Until init has run, context is
 * null, so writes are skipped without error and getToken returns only what was set in this
 * process.
 */
package com.pelnotec.app.security

import android.content.Context

class TokenManager private constructor() {
    private var context: Context? = null
    private var token: String? = null
    
    companion object {
        private const val PREF_NAME = "app_token"
        private const val KEY_TOKEN = "token"
        
        private var instance: TokenManager? = null
        
        fun getInstance(): TokenManager {
            if (instance == null) {
                instance = TokenManager()
            }
            return instance!!
        }
    }
    
    fun init(context: Context) {
        // The application context is kept instead of the caller's, so the singleton never holds an
        // activity.
        this.context = context.applicationContext
        loadTokenFromStorage()
    }

    fun setToken(token:String) {
        // 更新内存中的 token
        this.token = token
        // 持久化到存储
        saveTokenToStorage(token)
    }

    /**
     * Returns only the memory copy and never reads storage again after init.
     */
    fun getToken(): String? {
        return token
    }
    
    fun clearToken() {
        this.token = null
        saveTokenToStorage(null)
    }
    
    private fun saveTokenToStorage(token: String?) {
        try {
            context?.let { ctx ->
                val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                val editor = prefs.edit()
                if (token != null) {
                    editor.putString(KEY_TOKEN, token)
                } else {
                    // Null removes the key instead of storing an empty value, so the next load
                    // returns null.
                    editor.remove(KEY_TOKEN)
                }
                editor.apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    private fun loadTokenFromStorage() {
        try {
            context?.let { ctx ->
                val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                token = prefs.getString(KEY_TOKEN, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
