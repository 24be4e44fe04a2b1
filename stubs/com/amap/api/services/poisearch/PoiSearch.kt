// Stand-in for the AMap search SDK's PoiSearch, together with its online service: a keyword search
// over the small table in Places. Places in the query's city come first; isCityLimit keeps only
// those. The answer comes on the main thread through the listener with code 1000, as the SDK's.
package com.amap.api.services.poisearch

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.Places
import com.amap.api.services.core.Places.isIn
import com.amap.api.services.core.ServiceSettings

class PoiSearch(context: Context, private val query: Query) {
    private var listener: OnPoiSearchListener? = null

    init {
        ServiceSettings.checkPrivacy()
    }

    class Query(val queryString: String, val category: String, val city: String) {
        var pageSize = 20
        var pageNum = 1
        var isCityLimit = false
    }

    interface OnPoiSearchListener {
        fun onPoiSearched(poiResult: PoiResult?, rCode: Int)
        fun onPoiItemSearched(poiItem: PoiItem?, rCode: Int)
    }

    fun setOnPoiSearchListener(listener: OnPoiSearchListener) {
        this.listener = listener
    }

    /**
     * Matches the keyword against names only and ignores the query's category, which AMap uses to
     * limit POI types; it always answers 1000.
     */
    fun searchPOIAsyn() {
        val keyword = query.queryString.trim()
        val hits = Places.pointsOfInterest
            .filter { keyword.isNotEmpty() && it.name.contains(keyword) }
            .filter { !query.isCityLimit || it.isIn(query.city) }
            .sortedBy { !it.isIn(query.city) }
            .drop((query.pageNum - 1).coerceAtLeast(0) * query.pageSize)
            .take(query.pageSize)
            .map { PoiItem(it.point) }
        Handler(Looper.getMainLooper()).post { listener?.onPoiSearched(PoiResult(ArrayList(hits)), 1000) }
    }
}
