/*
 * Lists the nine command kinds that an AiIntent carries in its command field.
 */
package tv.aldaria.foundation.ui

enum class AiCommand {
    RECOMMEND,
    FIND,
    FAVORITES,
    LAST,
    OPEN_RESULT,
    MORE,
    REFINE,
    CONTINUE_MOVIE,
    HELP,
}
