// Stand-in for the Honor Suggestions kit's feedback callback.
package com.hihonor.android.magicx.intelligence.suggestion.callback

interface FeedbackCallback {
    fun onResult(code: Int, message: String)
}
