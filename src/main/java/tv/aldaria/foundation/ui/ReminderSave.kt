/*
 * Holds the result of saving a reminder: the saved reminder, a conflicting reminder, or error
 * text.
 */
package tv.aldaria.foundation.ui

data class ReminderSave(val reminder: EpgReminder? = null, val conflict: EpgReminder? = null, val error: String = "")
