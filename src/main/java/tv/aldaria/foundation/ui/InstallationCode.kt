/*
 * Derives a short display code from a 64-digit hex string.
 */
package tv.aldaria.foundation.ui

import java.math.BigInteger

object InstallationCode {
    fun fromFull(full: String): String {
        require(full.matches(Regex("[0-9A-Fa-f]{64}")))
        var value = BigInteger(full.take(20), 16)
        val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        return buildString {
            // The first 20 hex digits are 80 bits, read as sixteen 5-bit symbols lowest first,
            // then reversed.
            repeat(16) { append(alphabet[value.and(BigInteger.valueOf(31)).toInt()]); value = value.shiftRight(5) }
        }.reversed()
    }
}
