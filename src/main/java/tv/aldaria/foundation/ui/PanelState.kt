/*
 * Immutable panel state whose transitions return copies: show starts a 4-second deadline, move
 * works only in manual mode, and expire hides the panel once the deadline passes.
 */
package tv.aldaria.foundation.ui

data class PanelState(
    val mode: PanelMode = PanelMode.HIDDEN,
    val selected: Int = 0,
    val expiresAt: Long = 0L,
) {
    fun show(now: Long, manual: Boolean = false) = copy(
        mode = if (manual) PanelMode.MANUAL else PanelMode.AUTO,
        expiresAt = now + 4_000L,
    )

    fun move(delta: Int, now: Long, items: Int = 6) =
        if (mode != PanelMode.MANUAL) this else copy(
            selected = (selected + delta + items) % items,
            expiresAt = now + 4_000L,
        )

    fun expire(now: Long) =
        if (mode == PanelMode.HIDDEN || now < expiresAt) this else copy(mode = PanelMode.HIDDEN, expiresAt = 0L)
}
