/*
 * Reports game live state to the Honor Suggestions kit as feedback events, but only while
 * capability finds all of these: manifest approval, an app id and an intent type, the kit classes
 * on the classpath, and the event-feedback feature. All kit access goes through reflection, so the
 * app still runs without the kit. onStateChanged and end each re-check capability before calling
 * submitEvent, which builds a request and a proxy callback and passes both to the feedback client.
 * Each dispatch outcome is saved to shared preferences, and capability reads it back as the last
 * dispatch code and message.
 */
package com.peltaro.track.liveactivity

import android.app.Notification
import android.content.Context
import java.lang.reflect.Proxy
import java.util.Locale

/// Honor Suggestions/Magic Capsule adapter.
///
/// Business state is reported as an event through the Suggestions kit's
/// FeedbackClient, reached by reflection.
object HonorSuggestionsIslandAdapter : DomesticIslandAdapter {
  private const val PREFERENCES = "peltaro_vendor_live_activity"
  private const val META_APPROVED = "com.peltaro.track.HONOR_LIVE_APPROVED"
  private const val META_APP_ID = "com.hihonor.mcs.client.appid"
  private const val META_INTENT_TYPE = "com.peltaro.track.HONOR_LIVE_INTENT_TYPE"
  private const val META_END_STATUS = "com.peltaro.track.HONOR_LIVE_END_STATUS"
  private const val SUGGESTION_CLASS =
      "com.hihonor.android.magicx.intelligence.suggestion.Suggestion"
  private const val EVENT_REQUEST_CLASS =
      "com.hihonor.android.magicx.intelligence.suggestion.model.EventFeedbackReq"
  private const val FEEDBACK_CALLBACK_CLASS =
      "com.hihonor.android.magicx.intelligence.suggestion.callback.FeedbackCallback"
  private const val FEATURE_ENUM_CLASS =
      "com.hihonor.android.magicx.intelligence.suggestion.common.enumrate.FeatureEnum"

  override fun capability(context: Context): IslandCapability {
    val approved = LiveActivityVendorConfig.boolean(context, META_APPROVED)
    val appId = LiveActivityVendorConfig.string(context, META_APP_ID)
    val intentType = LiveActivityVendorConfig.string(context, META_INTENT_TYPE)
    // Class.forName throws when the kit is absent, and runCatching turns that into false instead
    // of a crash.
    val kitPresent = runCatching { Class.forName(SUGGESTION_CLASS) }.isSuccess
    // The && short-circuits, so the feature probe runs only when the kit is present, and any
    // reflective exception it throws counts as no feature.
    val hasEventFeature =
        kitPresent &&
            runCatching { hasEventFeedbackFeature(context) }.getOrDefault(false)
    val available =
        approved &&
            appId.isNotEmpty() &&
            intentType.isNotEmpty() &&
            kitPresent &&
            hasEventFeature
    val lastDispatch = readLastResult(context)
    // Branch order matters: missing config wins over a missing kit. A stored dispatch code is
    // consulted only after every check passes, so a stored nonzero code such as -1 gives
    // "honor_feedback_failed" while available stays true. A stored 0, or no stored code, gives
    // "available".
    val reason =
        when {
          !approved || appId.isEmpty() || intentType.isEmpty() ->
              "honor_permission_or_config_required"
          !kitPresent -> "honor_suggestions_kit_missing"
          !hasEventFeature -> "honor_event_feedback_not_supported"
          lastDispatch.first != null && lastDispatch.first != 0 -> "honor_feedback_failed"
          else -> "available"
        }
    return IslandCapability(
        vendor = "honor",
        mode = if (available) "magic_capsule" else "standard_notification",
        vendorIslandAvailable = available,
        reason = reason,
        lastDispatchCode = lastDispatch.first,
        lastDispatchMessage = lastDispatch.second)
  }

  override fun enrich(context: Context, notification: Notification, state: GameLiveState) = Unit

  override fun onStateChanged(context: Context, state: GameLiveState) {
    if (!capability(context).vendorIslandAvailable) return
    // The state is lowercased with Locale.ROOT, so "Completed" also counts as terminal; every
    // other state sends "00".
    val terminalStates = setOf("completed", "abandoned", "cancelled", "canceled")
    val terminal = state.state.lowercase(Locale.ROOT) in terminalStates
    submitEvent(context, state, if (terminal) endStatus(context) else "00")
  }

  override fun end(context: Context, state: GameLiveState) {
    if (!capability(context).vendorIslandAvailable) return
    submitEvent(context, state, endStatus(context))
  }

  /**
   * Reads the int value of the FEEDBACK_EVENT enum constant and asks the Suggestion instance
   * whether it supports that feature. Only a Boolean true result counts, and exceptions propagate
   * to the caller's runCatching.
   */
  private fun hasEventFeedbackFeature(context: Context): Boolean {
    val suggestion = suggestion(context)
    val featureEnum = Class.forName(FEATURE_ENUM_CLASS)
    val feedbackEvent = featureEnum.getField("FEEDBACK_EVENT").get(null)
    val value = featureEnum.getMethod("getValue").invoke(feedbackEvent) as Number
    val hasFeature = suggestion.javaClass.getMethod("hasFeature", Int::class.javaPrimitiveType)
    return hasFeature.invoke(suggestion, value.toInt()) == true
  }

  private fun submitEvent(context: Context, state: GameLiveState, eventStatus: String) {
    runCatching {
      val suggestion = suggestion(context)
      val requestClass = Class.forName(EVENT_REQUEST_CLASS)
      // This needs an accessible no-argument constructor on the request class; any reflection
      // failure lands in onFailure below.
      val request = requestClass.getDeclaredConstructor().newInstance()
      requestClass.getMethod("setIntentType", String::class.java).invoke(
          request, LiveActivityVendorConfig.string(context, META_INTENT_TYPE))
      requestClass.getMethod("setEventStatus", String::class.java).invoke(request, eventStatus)
      // Create time and begin time share one timestamp, so the event window starts at dispatch.
      val now = System.currentTimeMillis()
      requestClass.getMethod("setCreateTime", java.lang.Long.TYPE).invoke(request, now)
      requestClass.getMethod("setBeginTime", java.lang.Long.TYPE).invoke(request, now)
      // The event window ends one hour after it begins.
      requestClass
          .getMethod("setEndTime", java.lang.Long.TYPE)
          .invoke(request, now + 3_600_000L)

      val callbackClass = Class.forName(FEEDBACK_CALLBACK_CLASS)
      // A dynamic proxy routes Object methods through this handler too, so hashCode, equals and
      // toString get real values. Returning null for hashCode's primitive int result would throw.
      // In onResult, the first argument is stored as the code, or -1 when it is missing or not
      // numeric.
      val callback =
          Proxy.newProxyInstance(callbackClass.classLoader, arrayOf(callbackClass)) {
              proxy, method, args ->
            when (method.name) {
              "onResult" -> {
                persistLastResult(
                    context, (args?.firstOrNull() as? Number)?.toInt() ?: -1, "callback")
                null
              }
              "hashCode" -> System.identityHashCode(proxy)
              "equals" -> proxy === args?.firstOrNull()
              "toString" -> "PeltaRoHonorFeedbackCallback"
              else -> null
            }
          }
      val client = suggestion.javaClass.getMethod("getFeedbackClient").invoke(suggestion)
      // This takes the first public method named feedbackEvent that has two parameters. If none
      // exists, first throws NoSuchElementException, which onFailure records.
      val feedbackEvent =
          client.javaClass.methods.first {
            it.name == "feedbackEvent" && it.parameterTypes.size == 2
          }
      // Only a Boolean true return counts as accepted; false, null or any other value is stored as
      // -1. An accepted call writes nothing here, so the callback supplies its result.
      val accepted = feedbackEvent.invoke(client, request, callback) == true
      if (!accepted) persistLastResult(context, -1, "feedbackEvent rejected")
    }.onFailure { error -> persistLastResult(context, -1, error.message.orEmpty()) }
  }

  /**
   * getInstance receives the application context, so the kit never holds an activity context.
   */
  private fun suggestion(context: Context): Any =
      Class.forName(SUGGESTION_CLASS)
          .getMethod("getInstance", Context::class.java)
          .invoke(null, context.applicationContext)

  /**
   * A blank or absent manifest value falls back to "11".
   */
  private fun endStatus(context: Context): String =
      LiveActivityVendorConfig.string(context, META_END_STATUS).ifEmpty { "11" }

  /**
   * Each call overwrites the previous code and message, so only the latest outcome survives. apply
   * persists the change asynchronously.
   */
  private fun persistLastResult(context: Context, code: Int, message: String) {
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putInt("honor_code", code)
        .putString("honor_message", message)
        .apply()
  }

  private fun readLastResult(context: Context): Pair<Int?, String> {
    val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    // The contains check separates "never dispatched" (null) from a stored code, and the -1
    // default is never used here.
    val code = if (preferences.contains("honor_code")) {
      preferences.getInt("honor_code", -1)
    } else {
      null
    }
    return code to preferences.getString("honor_message", "").orEmpty()
  }
}
