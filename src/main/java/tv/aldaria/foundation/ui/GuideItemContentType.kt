package tv.aldaria.foundation.ui

import tv.aldaria.foundation.iptv.EpgProgram

/** All EPG list items share the same (null) content type. */
val GuideItemContentType: (Int, EpgProgram) -> Any? =
    { _: Int, _: EpgProgram -> null }
