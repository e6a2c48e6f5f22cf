/*
 * Checks a signed license and returns its contents. verifySigned parses a JSON envelope with a
 * Base64 payload and signature, and checks the signature as SHA256withRSA against the given X.509
 * public key. It then checks the payload's product, version, installation, issue/expiry order and
 * id. verify runs those checks, adds clock checks and returns the expiry. Failed require checks
 * throw IllegalArgumentException, and missing JSON keys throw JSONException.
 */
package tv.aldaria.foundation.ui

import android.util.Base64
import org.json.JSONObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object LicenseVerifier {
    fun verifySigned(
        encoded: String,
        trusted: String,
        installation: String
    ): JSONObject {
        // The 16 KiB cap is measured on UTF-8 bytes and checked before any parsing.
        require(encoded.toByteArray(Charsets.UTF_8).size <= 16 * 1024) { "Файл лицензии слишком большой" }
        val root = JSONObject(encoded)
        val payload = Base64.decode(root.getString("payload"), Base64.NO_WRAP)
        val signature = Base64.decode(root.getString("signature"), Base64.NO_WRAP)
        require(trusted.isNotEmpty()) { "Ключ издателя ещё не настроен. Это тестовая версия." }
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(trusted, Base64.NO_WRAP)))
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            // The signature covers the raw decoded payload bytes, before they are parsed as JSON.
            initVerify(publicKey); update(payload)
        }
        require(verifier.verify(signature)) { "Подпись лицензии неверна" }
        val licenseJson = JSONObject(String(payload, Charsets.UTF_8))
        val version = licenseJson.getInt("version")
        // Only versions 1 and 2 are accepted.
        require(version in 1..2 && licenseJson.getString("product") == "ARTURY4-TV") { "Лицензия для другого приложения" }
        // Version 2 licenses are bound to the short form of the installation code
        val boundInstallation = if (licenseJson.getInt("version") == 2) InstallationCode.fromFull(installation) else installation
        require(licenseJson.getString("installation") == boundInstallation) { "Лицензия для другой установки" }
        // issued must be zero or more and strictly less than expires, so equal values fail.
        require(licenseJson.getLong("expires") > licenseJson.getLong("issued") && licenseJson.getLong("issued") >= 0) {
            "Неверный срок лицензии"
        }
        require(licenseJson.getString("id").length in 1..128) { "Неверный номер лицензии" }
        return licenseJson
    }

    fun verify(
        encoded: String,
        trusted: String,
        installation: String,
        now: Long,
        lastTime: Long
    ): Long {
        val licenseJson = verifySigned(encoded, trusted, installation)
        // Tolerates up to 300 units of backward clock movement: with lastTime 1000, now 700 passes
        // and 699 fails.
        require(now + 300 >= lastTime) { "Часы переведены назад. Проверьте дату устройства." }
        // The accepted window opens 300 before issued and closes just before expires: with issued
        // 1000 and expires 2000, now can be 700 through 1999.
        require(licenseJson.getLong("expires") > licenseJson.getLong("issued") &&
                now >= licenseJson.getLong("issued") - 300 && now < licenseJson.getLong("expires")) {
            "Лицензия ещё не действует или срок закончился"
        }
        require(licenseJson.getString("id").length in 1..128) { "Неверный номер лицензии" }
        return licenseJson.getLong("expires")
    }
}
