/*
 * Manages an offline license: it derives a per-installation identifier from a public key kept in
 * the Android keystore, keeps license text in private shared preferences, and reports state.
 * import checks the size, then passes the text to SiteAccess.activate. status and valid read
 * SiteAccess.state rather than parsing the stored text.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest

object OfflineLicense {
    private const val ALIAS = "a4_license_installation_v1"
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("a4_access", Context.MODE_PRIVATE)
    /**
     * The EC key pair is generated only when the alias is missing, so the result stays the same
     * while the key exists. Synchronized so that concurrent first calls do not both generate a
     * key.
     */
    @Synchronized fun installation(): String {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!store.containsAlias(ALIAS)) {
            val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            gen.initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256).build())
            gen.generateKeyPair()
        }
        val cert = store.getCertificate(ALIAS)
        // The 32-byte digest becomes 64 uppercase hex characters.
        return MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded)
            .joinToString("") { "%02X".format(it) }
    }

    // Short installation code, split into dash-separated groups of four.
    fun installationCode(): String = InstallationCode.fromFull(installation()).chunked(4).joinToString("-")
    internal fun encoded(c: Context) = prefs(c).getString("license","") ?: ""
    /**
     * commit writes synchronously, and check throws IllegalStateException if the write fails.
     */
    internal fun store(c: Context, text: String) { check(prefs(c).edit().putString("license", text).commit()) { "Не удалось сохранить лицензию" } }
    fun import(c: Context, text: String): String {
        // Blank text or text over 16,384 UTF-8 bytes throws IllegalArgumentException before
        // activation.
        require(text.isNotBlank() && text.toByteArray(Charsets.UTF_8).size <= 16_384) {
            "Неверный размер файла лицензии"
        }
        return SiteAccess.activate(c, text)
    }
    fun status(c: Context): String {
        val state = SiteAccess.state.value
        if (state.status == "licensed" && state.permitted) return state.message
        // This separates a missing license from a stored license that is not yet permitted.
        if (encoded(c).isBlank()) return "Лицензия не загружена"
        return "Файл лицензии сохранён. ${state.message}"
    }
    fun valid(c: Context): Boolean {
        val state = SiteAccess.state.value
        return state.permitted && state.status == "licensed"
    }
}
