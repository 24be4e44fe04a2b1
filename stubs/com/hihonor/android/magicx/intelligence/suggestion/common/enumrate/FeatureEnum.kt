// Stand-in for the Honor Suggestions kit's feature list.
package com.hihonor.android.magicx.intelligence.suggestion.common.enumrate

enum class FeatureEnum(val value: Int) {
    FEEDBACK_EVENT(1),
}
