package tv.aldaria.foundation.ui

import tv.aldaria.foundation.iptv.EpgProgram

/** Item key for the EPG list: a program is identified by its start time. */
val GuideItemKey =
    { _: Int, p: EpgProgram -> p.startTime }
