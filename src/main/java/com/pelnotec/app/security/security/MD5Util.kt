/*
 * Produces and checks MD5 signatures over parameter maps keyed by a shared code, and verify
 * recomputes the signature with sign and compares it case-insensitively.
 */
package com.pelnotec.app.security.security

import java.security.MessageDigest
import java.util.TreeMap

object MD5Util {

    fun sign(params: Map<String, String>, securityCode: String): String {
        val sortedParams = TreeMap<String, String>()
        // Empty values are dropped and keys are sorted, so {b=2, a=1, c=""} with code k hashes
        // "a=1&b=2&key=k".
        params.forEach { (key, value) ->
            if (value.isNotEmpty()) {
                sortedParams[key] = value
            }
        }

        val sb = StringBuilder()
        sortedParams.forEach { (key, value) ->
            sb.append(key).append("=").append(value).append("&")
        }
        sb.append("key=").append(securityCode)

        return md5(sb.toString())
    }

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, giving a 32-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun verify(params: Map<String, String>, securityCode: String, sign: String?): Boolean {
        if (sign.isNullOrEmpty()) return false
        return sign(params, securityCode).equals(sign, ignoreCase = true)
    }
}
