// Stand-in for the Suggestions kit of Honor phones (a system library of the device): one instance
// for an app, the features the phone offers, and the feedback client.
package com.hihonor.android.magicx.intelligence.suggestion

import android.content.Context
import java.util.WeakHashMap

class Suggestion private constructor() {
    /** The feature values (FeatureEnum.value) the phone offers. */
    val features = mutableSetOf<Int>()

    val feedbackClient = FeedbackClient()

    fun hasFeature(feature: Int): Boolean = feature in features

    companion object {
        private val instances = WeakHashMap<Context, Suggestion>()

        @JvmStatic
        fun getInstance(context: Context): Suggestion =
            synchronized(instances) { instances.getOrPut(context.applicationContext) { Suggestion() } }
    }
}
