/*
 * Lists recommendation backends, each carrying a lowercase string tag.
 */
package tv.aldaria.foundation.ui

enum class RecommendationBackend(val tag: String) { LAMPA("lampa"), NIGHT("night") }
