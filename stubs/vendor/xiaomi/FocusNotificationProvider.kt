// Stand-in for a Xiaomi phone's status-bar provider (content://miui.statusbar.notification.public),
// a system service of the device: canShowFocus answers whether the user lets a package show focus
// notifications.
package vendor.xiaomi

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle

class FocusNotificationProvider : ContentProvider() {
    /** The packages the user lets show focus notifications. */
    val focusAllowedPackages = mutableSetOf<String>()

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "canShowFocus") return null
        return Bundle().apply { putBoolean("canShowFocus", extras?.getString("package") in focusAllowedPackages) }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
