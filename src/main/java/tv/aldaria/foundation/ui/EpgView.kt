/*
 * Current and next EPG programme plus a logo, each optional.
 */
package tv.aldaria.foundation.ui

import tv.aldaria.foundation.iptv.EpgProgram

data class EpgView(
    val current: EpgProgram? = null,
    val next: EpgProgram? = null,
    val logo: String = ""
)
