package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

import tv.aldaria.foundation.iptv.EpgProgram

/** Plays a past program from the archive when a URL is known, otherwise shows its details. */
internal class GuideArchiveClick(
    private val url: String?,
    private val program: EpgProgram,
    private val onArchive: (String, EpgProgram) -> Unit,
    private val detail: MutableState<EpgProgram?>,
) : () -> Unit {
    override fun invoke() {
        // A live program never goes to the archive, even with a URL; it shows details instead.
        if (url != null && !program.isLive()) onArchive(url, program) else detail.value = program
    }
}
