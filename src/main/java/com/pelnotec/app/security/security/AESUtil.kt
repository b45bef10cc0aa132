/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, turning ciphertext into
 * Base64 text. encrypt and decrypt build the key from the same code and use the same IV constant,
 * so only text encrypted with the same code can be decrypted.
 */
package com.pelnotec.app.security.security

import android.util.Base64
import java.security.MessageDigest
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESUtil {
    private const val ALGORITHM = "AES"
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val IV = "1234567890123456" // 16字节IV

    fun encrypt(plainText: String, securityCode: String): String {
        try {
            val key = generateKey(securityCode)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val ivSpec = IvParameterSpec(IV.toByteArray())
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec)

            // Kotlin's toByteArray encodes as UTF-8, and decrypt rebuilds the string with the same
            // charset.
            val encryptedBytes = cipher.doFinal(plainText.toByteArray())
            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            throw RuntimeException("AES加密失败", e)
        }
    }

    fun decrypt(cipherText: String, securityCode: String): String {
        try {
            val key = generateKey(securityCode)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val ivSpec = IvParameterSpec(IV.toByteArray())
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec)

            val encryptedBytes = Base64.decode(cipherText, Base64.NO_WRAP)
            val decryptedBytes = cipher.doFinal(encryptedBytes)
            return String(decryptedBytes)
        } catch (e: Exception) {
            throw RuntimeException("AES解密失败", e)
        }
    }

    /**
     * Hashes the code with SHA-256 and keeps the first 16 of its 32 bytes, so a code of any length
     * gives a 128-bit AES key.
     */
    private fun generateKey(securityCode: String): SecretKeySpec {
        val sha = MessageDigest.getInstance("SHA-256")
        val key = sha.digest(securityCode.toByteArray())
        val truncatedKey = Arrays.copyOf(key, 16) // AES-128
        return SecretKeySpec(truncatedKey, ALGORITHM)
    }
}
