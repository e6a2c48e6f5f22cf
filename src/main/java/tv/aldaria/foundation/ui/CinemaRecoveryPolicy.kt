/*
 * Keeps an earlier available or stale result after a failed check, downgrading it to STALE with a
 * notice instead of reporting the failure.
 */
package tv.aldaria.foundation.ui

internal fun cinemaRetainVerified(
    previous: CinemaAvailabilityResult?,
    current: CinemaAvailabilityResult
): CinemaAvailabilityResult =
    if (
        current.state == CinemaAvailabilityState.FAILED &&
        previous?.state in listOf(CinemaAvailabilityState.AVAILABLE, CinemaAvailabilityState.STALE)
    ) previous!!.copy(
        CinemaAvailabilityState.STALE,
        message = "Сохранено · проверим перед просмотром"
    )
    else current
