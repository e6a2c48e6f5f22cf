/*
 * Names three lookup modes: by title, actor or story.
 */
package tv.aldaria.foundation.ui

enum class CinemaLookupKind { TITLE, ACTOR, STORY }
