/*
 * Loads one day of a channel's schedule, using the index held in day to pick that day's value from
 * days.
 */
package tv.aldaria.foundation.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState

import tv.aldaria.foundation.iptv.EpgProgram

internal suspend fun guideSchedule(
    context: Context,
    entry: ChannelEntry,
    days: List<Long>,
    end: Long,
    day: MutableIntState,
): List<EpgProgram> = EpgHub.scheduleDay(context, entry, days[day.intValue], end)
