package com.pelnotec.app.security

// 用户游戏映射信息数据类
data class UserGameMapping(
    val appUserId: String,
    val gameMappingId: String,
    val gameAccount: String,
    val createTime: String,
    val state: Int,
    val mobilePhone: String,
    val platform: String
)
