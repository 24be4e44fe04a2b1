// Stand-ins for the AMap search SDK's geocoding results.
package com.amap.api.services.geocoder

import com.amap.api.services.core.LatLonPoint

class GeocodeAddress(val latLonPoint: LatLonPoint)

class GeocodeResult(val geocodeAddressList: List<GeocodeAddress>)

/**
 * Empty in this stub, unlike AMap's, which carries the query and the found address.
 */
class RegeocodeResult
