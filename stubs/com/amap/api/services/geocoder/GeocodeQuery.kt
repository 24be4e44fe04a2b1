// Stand-in for the AMap search SDK's GeocodeQuery: a place name and the city to prefer.
package com.amap.api.services.geocoder

class GeocodeQuery(val locationName: String, val city: String)
