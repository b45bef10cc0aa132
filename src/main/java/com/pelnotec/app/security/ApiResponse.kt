/*
 * Wraps each server reply as code, message and data, and gives Gson the full generic types it
 * needs to fill data.
 */
package com.pelnotec.app.security

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

// 服务器统一响应：code 200 为成功
data class ApiResponse<T>(
    val code: Int,
    val message: String?,
    val data: T?
)

// Gson 解析用的响应类型
enum class ApiResponseTypes(val type: Type) {
    TIME_DIFFERENCE(object : TypeToken<ApiResponse<TimeDifferenceResponse>>() {}.type),
    APP_USER(object : TypeToken<ApiResponse<AppUser>>() {}.type)
}
