/*
 * Converts between parameter maps and query strings of sorted, value-encoded pairs, the text form
 * that ApiSecurityInterceptor encrypts.
 */
package com.pelnotec.app.security.security

import android.net.Uri
import java.util.ArrayList
import java.util.TreeMap

object SecurityHelper {

    fun parseQueryString(queryString: String): Map<String, String> {
        val pairs = mutableMapOf<String, String>()
        if (queryString.isEmpty()) return pairs

        for (param in queryString.split("&")) {
            val idx = param.indexOf("=")
            // Pairs without "=" or with an empty key are skipped, only the value is decoded, and a
            // repeated key keeps its last value.
            if (idx > 0) {
                val key = param.substring(0, idx)
                val value = Uri.decode(param.substring(idx + 1))
                pairs[key] = value
            }
        }
        return pairs
    }

    fun toQueryString(params: Map<String, String>): String {
        val pairs = ArrayList<String>()
        // 按键排序并跳过空值
        val sortedParams = TreeMap<String, String>()
        params.forEach { (key, value) ->
            if (value.isNotEmpty()) {
                sortedParams[key] = value
            }
        }
        for ((key, value) in sortedParams) {
            // 对参数值进行 Uri.encode 编码
            pairs.add("$key=${Uri.encode(value)}")
        }
        return pairs.joinToString("&")
    }
}
