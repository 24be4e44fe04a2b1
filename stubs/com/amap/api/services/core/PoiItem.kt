// Stand-in for the AMap search SDK's PoiItem: one place a POI search found.
package com.amap.api.services.core

class PoiItem(val latLonPoint: LatLonPoint)
