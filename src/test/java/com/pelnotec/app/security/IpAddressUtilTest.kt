/*
 * Checks the IP helpers: converting dotted IPv4 to a Long and back, finding the host's
 * non-loopback IPv4 address, and fetching the public address from the IP service.
 */
package com.pelnotec.app.security

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.NetworkInterface

@RunWith(RobolectricTestRunner::class)
class IpAddressUtilTest {
    @Test
    fun ipConvertsToLongAndBack() {
        // 192·2^24 + 168·2^16 + 1·2^8 + 1 = 3232235777, which is above Int's maximum, hence a
        // Long.
        assertEquals(3232235777L, PublicIpAddressUtil.ipToLong("192.168.1.1"))
        assertEquals("203.0.113.255", PublicIpAddressUtil.longToIp(PublicIpAddressUtil.ipToLong("203.0.113.255")))
    }

    @Test
    fun localAddressIsANonLoopbackIpv4OfThisHost() {
        val ip = LocalIpAddressUtil.getLocalIpAddress()
        val hasOne = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .any { !it.isLoopbackAddress && ':' !in it.hostAddress }
        // An address must be found exactly when the host has a non-loopback IPv4 address, so the
        // test also holds on a machine with no network.
        assertEquals(hasOne, ip != null)
        if (ip != null) {
            val address = InetAddress.getByName(ip)
            assertFalse(address.isLoopbackAddress)
            assertFalse(':' in ip)
            assertNotNull(NetworkInterface.getByInetAddress(address))
        }
    }

    @Test
    fun publicIpComesFromTheIpService() {
        TestServer.start()
        assertEquals("127.0.0.1", runBlocking { PublicIpAddressUtil.getPublicIp() })
        // Nothing normally listens on loopback port 1, so the fetch fails and getPublicIp must
        // give null.
        System.setProperty("ip.service.url", "http://127.0.0.1:1/")
        try {
            assertNull(runBlocking { PublicIpAddressUtil.getPublicIp() })
        } finally {
            // The system property outlives this test in the same JVM, so TestServer.start() runs
            // again even if the null check fails.
            TestServer.start()
        }
    }
}
