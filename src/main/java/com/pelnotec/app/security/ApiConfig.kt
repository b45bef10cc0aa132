package com.pelnotec.app.security

/**
 * The server's address: the JVM system property "api.base.url", else the address the app shows.
 */
object ApiConfig {
    private const val DEFAULT_BASE_URL = "https://api.example"

    fun getApiUrl(path: String): String = System.getProperty("api.base.url", DEFAULT_BASE_URL) + path
}
