/*
 * Converts between numeric platform IDs and display names for two known platforms, using the same
 * pairs in both directions and in the name-to-ID map.
 */
package com.pelnotec.app.security

/**
 * 游戏平台工具类，统一管理游戏平台名称与ID的映射关系
 */
object GamePlatformUtils {
    
    /**
     * 根据平台ID获取平台名称
     * @param platformId 平台ID
     * @return 平台名称
     */
    fun getPlatformName(platformId: String): String {
        // Unknown IDs fall through unchanged, so "7" returns "7" and callers always get a
        // displayable string.
        return when (platformId) {
            "1" -> "18day"
            "2" -> "游戏富翁"
            else -> platformId // 如果没有找到对应的平台名称，返回原始ID
        }
    }
    
    /**
     * 根据平台名称获取平台ID
     * @param platformName 平台名称
     * @return 平台ID
     */
    fun getPlatformId(platformName: String): Int? {
        return when (platformName) {
            "18day" -> 1
            "游戏富翁" -> 2
            else -> null // 如果没有找到对应的平台ID，返回null
        }
    }
    
    /**
     * 获取平台名称与ID的映射Map
     * @return Map<String, String> 平台名称 -> 平台ID
     */
    fun getGameNameIdMap(): Map<String, String> {
        // The IDs here are strings, while getPlatformId returns them as Int.
        return mapOf(
            "18day" to "1",
            "游戏富翁" to "2"
        )
    }
}
