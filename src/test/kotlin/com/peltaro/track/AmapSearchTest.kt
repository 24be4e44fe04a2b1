/*
 * Checks the amap_search channel's searchCityCenter through a launched MainActivity. Each call
 * passes provinceName and cityName, and the reply's value is a latitude/longitude map, or null for
 * blank or unmatched names; any other method is answered as not implemented.
 */
package com.peltaro.track

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AmapSearchTest {
    private val dart = DartSide()

    private fun search(province: String, city: String) =
        dart.call("amap_search", "searchCityCenter", mapOf("provinceName" to province, "cityName" to city))

    @Test
    fun cityCenterComesFromThePoiSearch() {
        val reply = search("浙江省", "杭州")
        assertEquals(mapOf("latitude" to 30.245853, "longitude" to 120.209947), reply.value)
    }

    @Test
    fun cityCenterFallsBackToGeocoding() {
        val reply = search("浙江省", "湖州市")
        assertEquals(mapOf("latitude" to 30.894348, "longitude" to 120.086823), reply.value)
    }

    @Test
    fun emptyNamesAndUnknownPlacesAnswerNull() {
        // Both a blank pair and an unknown city are still answered, so a null value here means no
        // match rather than a missing reply.
        for (reply in listOf(search(" ", ""), search("", "火星市"))) {
            assertTrue(reply.answered)
            assertNull(reply.value)
        }
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertTrue(dart.call("amap_search", "searchPoi").notImplemented)
    }
}
