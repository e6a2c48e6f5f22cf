package tv.aldaria.foundation.ui

import android.content.Context

import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * revision increases by one on every approve or remove, so observers can reload the list.
 */
object ChildCinema {
    val revision = MutableStateFlow(0)

    private fun prefs(c: Context) = c.getSharedPreferences("a4_child_cinema", Context.MODE_PRIVATE)

    /**
     * The source defaults to "tmdb", and a "name" field marks the card as tv, e.g. "tmdb:42:tv".
     */
    fun key(card: JSONObject): String =
        "${card.optString("source", "tmdb")}:${card.optString("id")}:${if (card.has("name")) "tv" else "movie"}"

    fun eligible(card: JSONObject): Boolean {
        val genres = card.optJSONArray("genre_ids") ?: return false
        // Needs a positive numeric id and source "tmdb". A missing "adult" flag counts as adult.
        val tmdbMovie = card.optString("id").toLongOrNull()?.takeIf { it > 0L } != null &&
            card.optString("source", "tmdb") == "tmdb" && !card.optBoolean("adult", true)
        // Genre 16 must be present and genre 27 absent.
        return tmdbMovie && (0 until genres.length()).any { genres.optInt(it) == 16 } &&
            (0 until genres.length()).none { genres.optInt(it) == 27 }
    }

    /**
     * Stored entries are checked again on every read. A missing age counts as 99 and is rejected,
     * and any parse error gives an empty list.
     */
    fun all(c: Context): List<JSONObject> = runCatching {
        val arr = JSONArray(prefs(c).getString("approved", "[]"))
        (0 until arr.length().coerceAtMost(200)).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optBoolean("a4_parent_reviewed") && eligible(it) && it.optInt("a4_verified_age", 99) <=
                if (it.optString("a4_child_section") == ChildSection.ANIME.name) 16 else 12 }
    }.getOrDefault(emptyList())

    fun rows(c: Context, section: ChildSection): List<JSONObject> =
        all(c).filter { it.optString("a4_child_section") == section.name }

    fun approved(c: Context, card: JSONObject): Boolean = all(c).any { key(it) == key(card) }

    fun approve(c: Context, card: JSONObject, section: ChildSection, age: Int) {
        require(eligible(card) && age in 0..if (section == ChildSection.ANIME) 16 else 12)
        // This is a copy, so the caller's card is left unchanged.
        val copy = JSONObject(card.toString())
            .put("a4_parent_reviewed", true)
            .put("a4_child_section", section.name)
            .put("a4_reviewed_at", System.currentTimeMillis())
            .put("a4_verified_age", age)
        val list = JSONArray()
        (listOf(copy) + all(c).filterNot { key(it) == key(copy) }).take(200).forEach(list::put)
        prefs(c).edit().putString("approved", list.toString()).apply()
        revision.value = revision.value + 1
    }

    fun remove(c: Context, card: JSONObject) {
        val list = JSONArray()
        all(c).filterNot { key(it) == key(card) }.forEach(list::put)
        prefs(c).edit().putString("approved", list.toString()).apply()
        revision.value = revision.value + 1
    }

    fun hasAnimePin(c: Context): Boolean = prefs(c).contains("anime_hash")

    fun setAnimePin(c: Context, pin: String) {
        require(pin.length in 4..8 && pin.all(Char::isDigit))
        // Every new PIN gets a fresh salt.
        val salt = UUID.randomUUID().toString()
        prefs(c).edit().putString("anime_salt", salt).putString("anime_hash", hash(salt + pin)).apply()
    }

    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }

    fun verifyAnime(c: Context, pin: String): Boolean = hasAnimePin(c) &&
        MessageDigest.isEqual(hash(prefs(c).getString("anime_salt", "").orEmpty() + pin).toByteArray(),
            prefs(c).getString("anime_hash", "").orEmpty().toByteArray())

    fun title(card: JSONObject): String = LampaMemory.title(card)

    fun year(card: JSONObject): String = card.optString("release_date").ifBlank { card.optString("first_air_date") }.take(4)

    fun poster(card: JSONObject): String = card.optString("a4_poster").ifBlank {
        card.optString("poster_path").takeIf { it.isNotBlank() }?.let { "https://image.tmdb.org/t/p/w185$it" }.orEmpty()
    }

    fun label(card: JSONObject): String {
        val section = ChildSection.entries.firstOrNull { it.name == card.optString("a4_child_section") }?.title.orEmpty()
        return listOf(section, "${card.optInt("a4_verified_age")}+").filter { it.isNotBlank() }.joinToString(" · ")
    }
}
