/*
 * Lists the fixed set of symbol kinds that TV UI code can refer to.
 */
package tv.aldaria.foundation.ui

enum class TvSymbol {
  HEART, DOUBLE_HEART, LOCK, AUDIO, EPG, INFO, ALL, HISTORY, BACK, ADD, LINK, FILE, EDIT,
  DELETE, SETTINGS, REFRESH, PAUSE, PLAY, REWIND, FORWARD, LIVE, SEARCH, BELL, CLOSE, KEY
}
