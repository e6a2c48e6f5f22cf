/*
 * Pairs a host generation with its phase, defaulting to -1 and STOPPED; the effect compares both.
 */
package tv.aldaria.foundation.ui

data class YulaHostState(val generation: Long = -1L, val phase: YulaHostPhase = YulaHostPhase.STOPPED)
