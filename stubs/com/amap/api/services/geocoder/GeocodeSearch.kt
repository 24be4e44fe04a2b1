// Stand-in for the AMap search SDK's GeocodeSearch, together with its online service: a region
// name ("浙江省湖州市", "湖州市", "湖州") is looked up in the small table in Places, regions in the
// query's city first. The answer comes on the main thread through the listener with code 1000.
package com.amap.api.services.geocoder

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.Places
import com.amap.api.services.core.Places.isIn
import com.amap.api.services.core.ServiceSettings

class GeocodeSearch(context: Context) {
    private var listener: OnGeocodeSearchListener? = null

    init {
        ServiceSettings.checkPrivacy()
    }

    interface OnGeocodeSearchListener {
        fun onRegeocodeSearched(regeocodeResult: RegeocodeResult?, rCode: Int)
        fun onGeocodeSearched(geocodeResult: GeocodeResult?, rCode: Int)
    }

    fun setOnGeocodeSearchListener(listener: OnGeocodeSearchListener) {
        this.listener = listener
    }

    /**
     * Always answers 1000 from the Places table, never an error code, unlike AMap's online
     * geocoding.
     */
    fun getFromLocationNameAsyn(query: GeocodeQuery) {
        val name = query.locationName.trim()
        val addresses = Places.regions
            .filter { name.isNotEmpty() && (it.name.contains(name) || name.contains(it.city)) }
            .sortedBy { !it.isIn(query.city) }
            .map { GeocodeAddress(it.point) }
        Handler(Looper.getMainLooper()).post { listener?.onGeocodeSearched(GeocodeResult(addresses), 1000) }
    }
}
