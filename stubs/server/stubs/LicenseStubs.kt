// Stand-ins for the access server (access.example) and the update server (updates.example), which are outside
// servers. They read the app's requests and answer in the servers' signed envelope, signed with a key made at
// run time: the app ships no key (res/raw), so nothing they send verifies. The access stand-in never grants
// access, and the update stand-in publishes no release.
package stubs

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import org.json.JSONObject

object LicenseStubs {
    private val keys by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }

    fun register() {
        StubServer.host("access.example") { request ->
            if (request.method != "POST" || !request.isRoute("/wp-json/a4-access/v1/check", "/a4-access/v1/check")) {
                return@host StubServer.Response(404, """{"code":"rest_no_route"}""")
            }
            val body = runCatching { JSONObject(request.text) }.getOrNull()
            val fields = listOf("device_hash", "installation_id", "installation_code", "version_code", "certificate_sha256", "nonce")
            if (body == null || fields.any { !body.has(it) }) return@host StubServer.Response(400, """{"code":"bad_request"}""")
            val now = System.currentTimeMillis() / 1000
            signed(
                JSONObject()
                    .put("protocol", 1).put("product", "DEMOUSER-ACCESS")
                    .put("nonce", body.getString("nonce")).put("device_hash", body.getString("device_hash"))
                    .put("installation_code", body.getString("installation_code"))
                    .put("minimum_version", 1).put("status", "trial_expired").put("server_time", now)
                    .put("trial_started_at", 0).put("trial_expires_at", 0).put("access_expires_at", 0).put("lease_expires_at", 0)
            )
        }
        StubServer.host("updates.example") { request ->
            if (!request.isRoute("/wp-json/a4-access/v1/update", "/a4-access/v1/update")) {
                return@host StubServer.Response(404, """{"code":"rest_no_route"}""")
            }
            signed(JSONObject().put("protocol", 1).put("product", "ARTURY4-TV").put("published", false))
        }
    }

    private fun StubServer.Request.isRoute(path: String, restRoute: String) =
        this.path == path || (this.path == "/" && query["rest_route"] == restRoute)

    private fun signed(payload: JSONObject): StubServer.Response {
        val bytes = payload.toString().toByteArray()
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(bytes) }.sign()
        val keyId = MessageDigest.getInstance("SHA-256").digest(keys.public.encoded).joinToString("") { "%02x".format(it) }.take(16)
        val encoder = Base64.getEncoder()
        return StubServer.Response(
            200,
            JSONObject().put("algorithm", "RS256").put("key_id", keyId)
                .put("payload", encoder.encodeToString(bytes)).put("signature", encoder.encodeToString(signature)).toString()
        )
    }
}
