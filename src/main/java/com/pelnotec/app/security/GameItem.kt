package com.pelnotec.app.security

// 主界面列表中的一行
data class GameItem(val account: String, val bindTime: String, val platform: String)
