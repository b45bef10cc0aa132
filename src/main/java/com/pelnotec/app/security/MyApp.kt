/*
 * Application entry point that initialises the TokenManager singleton with the application before
 * any activity is created.
 */
package com.pelnotec.app.security

import android.app.Application
import android.util.Log

class MyApp : Application() {
    companion object {
        private const val TAG = "MyApp"
    }
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Application started")
        TokenManager.getInstance().init(this)
    }
}
