/*
 * Allows a URL only for HTTPS on the default port, on a fixed host set, with a path under /3/, and
 * without user info, fragment, ".." or backslash.
 */
package tv.aldaria.foundation.ui

import java.net.URI

internal fun catalogueHttpAllowed(value: String): Boolean = try {
    val uri = URI(value)
    value.length <= 8192 &&
        uri.scheme == "https" &&
        uri.userInfo == null &&
        uri.fragment == null &&
        uri.port in intArrayOf(-1, 443) &&
        uri.host in setOf(
            "api.themoviedb.org",
            "apitmdb.cub.best",
            "apitmdb.cub.black",
            "apitmdb.durex.monster",
            "apitmdb.cubnotrip.top",
        ) &&
        uri.path.startsWith("/3/") &&
        ".." !in uri.path &&
        "\\" !in uri.path
} catch (_: Throwable) {
    // A malformed URI or any other thrown error counts as not allowed.
    false
}
