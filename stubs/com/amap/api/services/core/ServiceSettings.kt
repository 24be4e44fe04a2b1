// Stand-in for the AMap search SDK's ServiceSettings, together with the stand-in search service
// in this folder. The searches refuse to be built before the privacy terms are shown and agreed.
package com.amap.api.services.core

import android.content.Context

object ServiceSettings {
    internal var privacyShown = false
    internal var privacyAgreed = false

    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
        privacyShown = isContains && isShow
    }

    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
        privacyAgreed = isAgree
    }

    /**
     * This stub throws IllegalStateException, while AMap's search constructors throw AMapException
     * when the privacy terms are not agreed.
     */
    internal fun checkPrivacy() = check(privacyShown && privacyAgreed) { "AMap privacy terms not agreed" }
}
