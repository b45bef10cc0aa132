package com.pelnotec.app.security

// 客户端时间减服务器时间（毫秒）
data class TimeDifferenceResponse(val differenceMs: Long)
