/*
 * Host lifecycle phases; only CONNECTED triggers the connection effect's callback.
 */
package tv.aldaria.foundation.ui

enum class YulaHostPhase { STOPPED, WAITING, APPROVAL, CONNECTED }
