package com.pelnotec.app.security

// 应用用户：登录应答与用户信息
data class AppUser(
    val appUserId: String?,
    val mobilePhone: String?,
    val securityCode: String?,
    val equipmentId: String?,
    val token: String?,
    val isCertification: Int?,
    val createTime: String?
)
