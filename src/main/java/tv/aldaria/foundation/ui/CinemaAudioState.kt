/*
 * Five states of cinema audio, with no behaviour attached.
 */
package tv.aldaria.foundation.ui

enum class CinemaAudioState { WAITING, PLAYING, MISSING, UNSUPPORTED, UNSELECTED }
