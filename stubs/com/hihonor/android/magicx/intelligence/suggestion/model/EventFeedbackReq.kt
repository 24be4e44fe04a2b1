// Stand-in for the Honor Suggestions kit's event request.
package com.hihonor.android.magicx.intelligence.suggestion.model

class EventFeedbackReq {
    var intentType = ""
    var eventStatus = ""
    var createTime = 0L
    var beginTime = 0L
    var endTime = 0L
}
