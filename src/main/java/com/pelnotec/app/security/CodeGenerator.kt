/*
 * Gives a six-digit code from a phone, a device id and a secret. The code stays the same for every
 * timestamp inside one 30-second window.
 */
package com.pelnotec.app.security

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 动态验证码：RFC 6238 的时间窗口（30 秒）上做 RFC 4226 的 HMAC 截断，得到六位数字。
 * 密钥是用户的 securityCode，消息是窗口序号加上手机号和设备号。
 */
object CodeGenerator {
    private const val TIME_STEP_MS = 30000L
    private const val DIGITS = 6

    fun generateCode(mobilePhone: String, secretKey: String, timestamp: Long, equipmentId: String): String {
        // E.g. timestamp 90000 gives counter 3.
        val counter = timestamp / TIME_STEP_MS
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(secretKey.toByteArray(), "HmacSHA1"))
        val counterBytes = ByteArray(8) { i -> (counter ushr (56 - 8 * i)).toByte() }
        val hash = mac.doFinal(counterBytes + mobilePhone.toByteArray() + equipmentId.toByteArray())
        // 动态截断
        val offset = hash[hash.size - 1].toInt() and 0x0f
        // The offset is at most 15 and HmacSHA1 yields 20 bytes, so offset+3 stays in range.
        // Masking with 0x7f clears the sign bit, so the value is never negative.
        val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
                ((hash[offset + 1].toInt() and 0xff) shl 16) or
                ((hash[offset + 2].toInt() and 0xff) shl 8) or
                (hash[offset + 3].toInt() and 0xff)
        // E.g. 4321 becomes 004321.
        return (binary % 1000000).toString().padStart(DIGITS, '0')
    }
}
