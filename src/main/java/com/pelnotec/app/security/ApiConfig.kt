package com.pelnotec.app.security

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The server's address: the JVM system property "api.base.url", else the address the app shows;
 * and the client that the screens' calls go through.
 */
object ApiConfig {
    private const val DEFAULT_BASE_URL = "https://api.example"

    fun getApiUrl(path: String): String = System.getProperty("api.base.url", DEFAULT_BASE_URL) + path

    /** A new client with 30-second connect, read and write timeouts. */
    fun newHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
}
