// Stand-in for the intelligent-intent provider of Oppo and vivo phones (authority IntelligentIntent),
// a system service of the device: shareIntent keeps an app's intent record under its identifier,
// deleteIntent removes the identifiers given. Only intents the phone has registered for an app are
// taken. Each answers a "result" JSON string with code (0 for success) and message.
package vendor.intent

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import org.json.JSONObject

class IntelligentIntentProvider : ContentProvider() {
    /** The intent names registered with the phone. */
    val registeredIntents = mutableSetOf<String>()

    /** The records kept, by identifier. */
    val records = linkedMapOf<String, JSONObject>()

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val (code, message) = when (method) {
            "shareIntent" -> share(JSONObject(extras?.getString("intentData") ?: "{}"))
            "deleteIntent" -> delete(extras?.getString("intentName").orEmpty(), extras?.getStringArrayList("identifiers").orEmpty())
            else -> CODE_UNKNOWN_METHOD to "unknown method $method"
        }
        return Bundle().apply { putString("result", JSONObject().put("code", code).put("message", message).toString()) }
    }

    private fun share(record: JSONObject): Pair<Int, String> {
        val identifier = record.optString("identifier")
        return when {
            record.optString("intentName") !in registeredIntents -> CODE_NOT_REGISTERED to "intent not registered"
            identifier.isEmpty() -> CODE_BAD_RECORD to "identifier missing"
            else -> {
                records[identifier] = record
                0 to "success"
            }
        }
    }

    private fun delete(intentName: String, identifiers: List<String>): Pair<Int, String> {
        if (intentName !in registeredIntents) return CODE_NOT_REGISTERED to "intent not registered"
        identifiers.forEach(records::remove)
        return 0 to "success"
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val CODE_NOT_REGISTERED = 1001
        const val CODE_BAD_RECORD = 1002
        const val CODE_UNKNOWN_METHOD = 1003
    }
}
