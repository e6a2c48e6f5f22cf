/*
 * Picks the Russian noun form from the last two digits: 21 gives "21 канал" and 12 gives "12
 * каналов".
 */
package tv.aldaria.foundation.ui

internal fun channelCountLabel(count: Int): String {
    val noun = if (count % 100 in 11..14) {
        "каналов"
    } else {
        when (count % 10) {
            1 -> "канал"
            2, 3, 4 -> "канала"
            else -> "каналов"
        }
    }
    return "$count $noun"
}
