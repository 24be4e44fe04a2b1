// Stand-in for the AMap search service's data: a small table of real places, in GCJ-02 as AMap
// answers, that the stand-in searches look through. Points of interest have a name and a city;
// regions (for geocoding) have a province and a city.
package com.amap.api.services.core

internal object Places {
    class Place(val name: String, val province: String, val city: String, val latitude: Double, val longitude: Double) {
        val point get() = LatLonPoint(latitude, longitude)
    }

    val pointsOfInterest = listOf(
        Place("北京市人民政府", "北京市", "北京市", 39.909604, 116.734093),
        Place("上海市人民政府", "上海市", "上海市", 31.230416, 121.473701),
        Place("杭州市人民政府", "浙江省", "杭州市", 30.245853, 120.209947),
        Place("浙江省人民政府", "浙江省", "杭州市", 30.275904, 120.152755),
        Place("广州市人民政府", "广东省", "广州市", 23.129112, 113.264385),
        Place("深圳市民中心", "广东省", "深圳市", 22.543099, 114.057868),
    )

    val regions = listOf(
        Place("浙江省湖州市", "浙江省", "湖州市", 30.894348, 120.086823),
        Place("云南省丽江市", "云南省", "丽江市", 26.855047, 100.227750),
        Place("广东省深圳市", "广东省", "深圳市", 22.543099, 114.057868),
    )

    /** True when the place lies in the named city or province ("杭州" names 杭州市 too). */
    fun Place.isIn(area: String): Boolean {
        val name = area.trim().removeSuffix("市").removeSuffix("省")
        return name.isNotEmpty() && (city.startsWith(name) || province.startsWith(name))
    }
}
