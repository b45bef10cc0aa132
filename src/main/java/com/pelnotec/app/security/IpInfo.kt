/*
 * Holds one IP lookup result as flat fields, with `as` in backticks because it is a Kotlin
 * keyword.
 */
package com.pelnotec.app.security

data class IpInfo(
    val status: String,
    val country: String,
    val countryCode: String,
    val region: String,
    val regionName: String,
    val city: String,
    val zip: String,
    val lat: Double,
    val lon: Double,
    val timezone: String,
    val isp: String,
    val org: String,
    val `as`: String,
    val query: String
)
