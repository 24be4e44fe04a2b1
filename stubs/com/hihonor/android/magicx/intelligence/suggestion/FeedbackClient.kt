// Stand-in for the Honor Suggestions kit's feedback client: it keeps each event it takes and
// answers through the callback, 0 for an event with an intent type and a status.
package com.hihonor.android.magicx.intelligence.suggestion

import com.hihonor.android.magicx.intelligence.suggestion.callback.FeedbackCallback
import com.hihonor.android.magicx.intelligence.suggestion.model.EventFeedbackReq

class FeedbackClient {
    /** The events taken, oldest first. */
    val events = mutableListOf<EventFeedbackReq>()

    fun feedbackEvent(request: EventFeedbackReq, callback: FeedbackCallback): Boolean {
        if (request.intentType.isEmpty() || request.eventStatus.isEmpty()) {
            callback.onResult(CODE_BAD_REQUEST, "intent type and event status are required")
            return true
        }
        events += request
        callback.onResult(0, "success")
        return true
    }

    companion object {
        const val CODE_BAD_REQUEST = 2001
    }
}
