/*
 * Wraps OfflineLicense.import so that any exception becomes a failed Result instead of
 * propagating.
 */
package tv.aldaria.foundation.ui

import android.content.Context

internal class ImportOfflineLicenseTask(
    val context: Context,
    val text: String
) {
    fun run(): Result<String> {
        return runCatching {
            OfflineLicense.import(context, text)
        }
    }
}
