/*
 * Keeps this device's site-granted access status current and publishes it as a StateFlow for the
 * UI. start launches two loops on a background scope: one republishes state from the current
 * lease, the other calls request whenever nextAttempt is due and schedules the next attempt with
 * backoff. request sends the device identity, a random nonce and an optional license. It then
 * verifies the RS256-signed reply against a bundled key before building an AccessLease. activate
 * runs the same request for a user-supplied license and stores it only when the site answers
 * licensed; stateLock is always taken inside requestLock when both are held.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException
import org.json.JSONObject
import tv.aldaria.foundation.R
import tv.aldaria.foundation.access.AccessLease

object SiteAccess {
    /**
     * Default route; request falls back to a query-string route when this one answers 404.
     */
    const val ENDPOINT = "https://access.example/wp-json/a4-access/v1/check"
    /**
     * Cached result of identity(): device is a derived hash, code comes from the full installation
     * value, certificate is the signer's SHA-256 hex.
     */
    private data class Identity(
        val device: String,
        val installation: String,
        val code: String,
        val certificate: String
    )
    /**
     * SupervisorJob keeps a failure in one loop from cancelling the other; the IO dispatcher suits
     * request, which blocks on the network.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val requestLock = Any()
    private val stateLock = Any()
    private val mutable = MutableStateFlow(SiteAccessState())
    val state: StateFlow<SiteAccessState> = mutable.asStateFlow()

    @Volatile
    private var initialized = false

    /**
     * Set together with lease by accept; anchor backs trustedNow, lease backs publish.
     */
    @Volatile
    private var anchor: AccessLease? = null

    @Volatile
    private var lease: AccessLease? = null

    @Volatile
    private var inForeground = true

    /**
     * An elapsedRealtime deadline for the next background check; 0 makes it due at once, which
     * retry and foreground rely on.
     */
    @Volatile
    private var nextAttempt = 0L

    /**
     * Count of consecutive failures, capped at 4, and only touched under requestLock.
     */
    private var failures = 0

    /**
     * Text of the last failed check, cleared on success; when no lease exists, publish uses its
     * emptiness to choose between checking and network_error.
     */
    @Volatile
    private var failure = ""

    @Volatile
    private var identity: Identity? = null

    /**
     * Filled as a side effect of identity() and copied into each published state.
     */
    @Volatile
    private var certificate = ""

    /**
     * Idempotent: the flag is set under stateLock, so concurrent callers start the loops only
     * once. The application context keeps the loops from holding an Activity.
     */
    fun start(c: Context) {
        synchronized(stateLock) {
            if (initialized) return
            initialized = true
        }
        val app = c.applicationContext
        // In the foreground this republishes twice a second so remaining time and expiry advance;
        // in the background it only wakes every 2 s without publishing.
        scope.launch {
            while (isActive) {
                if (inForeground) publish()
                delay(if (inForeground) 500 else 2_000)
            }
        }

        scope.launch {
            while (isActive) {
                if (inForeground && SystemClock.elapsedRealtime() >= nextAttempt) synchronized(requestLock) {
                    // Re-check under the lock: activate() may have just refreshed the lease
                    if (SystemClock.elapsedRealtime() >= nextAttempt) {
                        try {
                            // If the stored text is blank, request skips license verification and
                            // sends no license field.
                            val license = OfflineLicense.encoded(app)
                            val response = request(app, license)
                            accept(response)
                            failures = 0
                            failure = ""
                            // After a success the next check is 5 minutes out if the lease allows
                            // access now, otherwise 1 minute, so a denied lease is rechecked
                            // sooner.
                            nextAttempt = SystemClock.elapsedRealtime() +
                                if (response.allowed(SystemClock.elapsedRealtime())) 300_000L else 60_000L
                        } catch (e: Exception) {
                            // Backoff for failures 1, 2, 3 and 4 is 15, 30, 45 and 60 s, and the
                            // cap keeps it at 60 s. The old lease stays, so access remains shown
                            // while it is still allowed.
                            failures = (failures + 1).coerceAtMost(4)
                            failure = errorText(e)
                            nextAttempt = SystemClock.elapsedRealtime() +
                                minOf(60_000L, failures * 15_000L)
                        }
                        publish()
                    }
                }
                delay(500)
            }
        }
    }

    /**
     * Makes the request loop due on its next tick, within about 500 ms, provided the app is in the
     * foreground.
     */
    fun retry() {
        nextAttempt = 0L
    }

    fun foreground() {
        inForeground = true
        // Forces an immediate check only when there is no lease or it no longer allows access; a
        // valid lease keeps its schedule.
        if (lease?.allowed(SystemClock.elapsedRealtime()) != true) nextAttempt = 0L
        publish()
    }

    /**
     * Only stops the loops' periodic work; a request already in flight still completes and
     * publishes.
     */
    fun background() {
        inForeground = false
    }

    /**
     * Returns null before any response has been accepted, or when the lease's trustedNow throws.
     */
    fun trustedNow(): Long? {
        val current = anchor ?: return null
        return runCatching { current.trustedNow(SystemClock.elapsedRealtime()) }.getOrNull()
    }

    /**
     * Holding requestLock keeps this from overlapping a background check. Network and verification
     * errors are rethrown with the user-facing text from errorText.
     */
    fun activate(c: Context, text: String) = synchronized(requestLock) {
        val response = try {
            request(c.applicationContext, text)
        } catch (e: Exception) {
            throw IllegalStateException(errorText(e), e)
        }
        // Only these three refusals replace the current lease so the UI shows them; other
        // non-licensed answers leave the lease untouched and just fail the call.
        if (response.status != "licensed") {
            if (response.status in setOf(
                    "blocked",
                    "update_required",
                    "certificate_mismatch"
                )
            ) {
                accept(response)
                publish()
            }
            throw IllegalStateException(message(response.status))
        }
        // Saved only after the site confirms it, so a rejected license never replaces the stored
        // one.
        OfflineLicense.store(c, text)
        accept(response)
        failure = ""
        failures = 0
        nextAttempt = SystemClock.elapsedRealtime() + 300_000L
        publish()
        "Доступ до ${date(response.accessExpires)}"
    }

    private fun accept(response: AccessLease) {
        synchronized(stateLock) {
            anchor = response
            lease = response
        }
    }

    /**
     * Builds the UI state from the lease, failure text and clock. Both loops, activate and
     * foreground call it, hence stateLock.
     */
    private fun publish() {
        synchronized(stateLock) {
            val now = SystemClock.elapsedRealtime()
            val current = lease
            val allowed = current?.allowed(now) == true
            // An allowed lease reports its own status. No lease gives checking or network_error. A
            // lapsed trial or licensed lease counts as expired once trusted time reaches
            // accessExpires; otherwise it is network_error, since only a refresh is missing.
            // Example: a lapsed trial with trustedNow 1000 and accessExpires 900 gives
            // trial_expired, while accessExpires 1200 gives network_error.
            val status = when {
                allowed -> current?.status.orEmpty()
                current == null -> if (failure.isEmpty()) "checking" else "network_error"
                current.status in setOf("trial", "licensed") ->
                    if (current.trustedNow(now) >= current.accessExpires) {
                        if (current.status == "trial") "trial_expired" else "invalid_or_expired_license"
                    } else "network_error"

                else -> current.status
            }
            val message = when {
                allowed && status == "trial" -> "Пробный доступ до ${date(current?.trialExpires ?: 0)}"
                allowed -> "Доступ до ${date(current?.accessExpires ?: 0)}"
                // Appends the last error text, or a generic hint when the lease lapsed with no
                // recorded failure.
                status == "network_error" -> "Не удалось подтвердить доступ. " + (failure.ifEmpty { "Нужно обновить разрешение на сайте. Проверьте интернет и нажмите «Повторить проверку»." })
                else -> message(status)
            }
            mutable.value = SiteAccessState(
                allowed,
                status,
                message,
                current?.trialExpires ?: 0,
                current?.accessExpires ?: 0,
                if (current != null && allowed) {
                    (current.accessExpires - current.trustedNow(now)).coerceAtLeast(0)
                } else 0,
                certificate
            )
        }
    }

    /**
     * The IOException subclasses must come before IOException, or they would all get the generic
     * connection message.
     */
    private fun errorText(e: Exception) = when (e) {
        is SocketTimeoutException -> "Сайт не ответил вовремя. Повторите проверку."
        is UnknownHostException -> "Не удалось найти сайт. Проверьте интернет."
        is SSLException ->
            "Не удалось установить защищённое соединение. Проверьте дату устройства и доступность сайта."

        is JSONException -> "Сайт вернул ответ неверного формата."
        is IOException -> "Нет соединения с сайтом. Проверьте интернет."
        else -> e.message ?: "Не удалось проверить доступ."
    }

    /**
     * Takes epoch seconds and formats them in the device's default locale and time zone.
     */
    private fun date(seconds: Long) =
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
            .format(Date(seconds * 1_000))

    /**
     * Unknown statuses, including checking, fall back to the connecting message.
     */
    private fun message(status: String) = when (status) {
        "trial_expired" ->
            "Пробные сутки закончились. Для продолжения загрузите индивидуальную лицензию."

        "invalid_or_expired_license" ->
            "Лицензия недействительна или её срок закончился. Загрузите действующую лицензию."

        "blocked" -> "Доступ устройства заблокирован. Обратитесь к автору приложения."
        "license_revoked" -> "Лицензия отозвана. Обратитесь к автору приложения."
        "update_required" -> "Для продолжения требуется обновление приложения."
        "certificate_mismatch" ->
            "Подпись APK не совпадает с настройкой сайта. Обратитесь к автору приложения."

        else -> "Подключаемся к сайту для проверки доступа…"
    }

    /**
     * Cached after the first success; a failed require throws here and the next call tries again.
     */
    private fun identity(c: Context): Identity {
        identity?.let { return it }
        val install = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID)
        // Reject missing, all-zero and the well-known shared emulator/buggy-device Android ID
        require(!install.isNullOrBlank() && install != "9774d56d682e549c" && install.any { it != '0' }) {
            "Устройство не предоставило надёжный Android ID. Обратитесь к автору."
        }
        // API 28 and later read signing-certificate info; older versions use the deprecated
        // signatures field.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            c.packageManager.getPackageInfo(
                c.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
        else
            @Suppress("DEPRECATION")
            c.packageManager.getPackageInfo(c.packageName, PackageManager.GET_SIGNATURES)
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.signingInfo?.apkContentsSigners
        else
            @Suppress("DEPRECATION")
            info.signatures
        // Exactly one signer is required, so a missing list or several signers aborts the request.
        require(signers != null && signers.size == 1) { "Не удалось определить подпись APK" }
        val sha = AccessLease.hexSha256(signers[0].toByteArray())
        certificate = sha
        val full = OfflineLicense.installation()
        // Mixing a fixed prefix, the package name and the Android ID gives the same device a
        // different value for each package.
        val derivedDevice = AccessLease.hexSha256(
            "EXAMPLEAPP-TRIAL-v1|${c.packageName}|$install".encodeToByteArray()
        )
        return Identity(derivedDevice, full, InstallationCode.fromFull(full), sha)
            .also { identity = it }
    }

    /**
     * Recurses at most once: a 404 on the default route retries with alternate set, which builds a
     * fresh nonce and sentAt.
     */
    private fun request(c: Context, licenseText: String, alternate: Boolean = false): AccessLease {
        val id = identity(c)
        val nonceBytes = ByteArray(16)
        SecureRandom().nextBytes(nonceBytes)
        // 16 random bytes become 32 lowercase hex characters; this value goes to AccessLease.bind
        // alongside the nonce echoed in the reply.
        val nonce = nonceBytes.joinToString("") {
            String.format(
                Locale.ROOT,
                "%02x",
                it.toInt() and 255
            )
        }
        val request = JSONObject()
            .put("device_hash", id.device)
            .put("installation_id", id.installation)
            .put("installation_code", id.code)
            .put("version_code", 142)
            .put("certificate_sha256", id.certificate)
            .put("nonce", nonce)
        // A non-blank license is verified against the bundled key and this installation before
        // sending. It is embedded as a JSON object, so text that isn't one makes JSONObject throw.
        val verifiedLicense = if (licenseText.isBlank()) null else run {
            val trustedLicense = c.resources.openRawResource(R.raw.license_public_key)
                .bufferedReader().readText().trim()
            val verified = LicenseVerifier.verifySigned(
                licenseText,
                trustedLicense,
                id.installation
            )
            request.put("license", JSONObject(licenseText))
            verified
        }
        // Taken before connecting, so the latency limit and the lease's timing cover the whole
        // round trip.
        val sentAt = SystemClock.elapsedRealtime()
        val base = if (alternate) "https://access.example/?rest_route=/a4-access/v1/check" else ENDPOINT
        val connection = URL(base).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            // Redirects are not followed, so a 3xx reply lands in the non-200 error branch.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "EXAMPLEAPP/142 Android")
            val body = request.toString().encodeToByteArray()
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // Sites without pretty permalinks expose the REST API only through ?rest_route=
            if (status == 404 && !alternate) {
                connection.disconnect()
                return request(c, licenseText, true)
            }
            if (status != 200) {
                throw IllegalStateException(
                    when (status) {
                        403 -> "Сайт отклонил запрос. Проверьте HTTPS и правила защиты сайта."
                        429 -> "Сайт временно ограничил запросы. Повторим проверку позже."
                        503 -> "Сервис доступа на сайте выключен или временно недоступен."
                        else -> "Сайт вернул HTTP $status."
                    }
                )
            }
            // Reads 4 KB chunks and fails before a chunk would push the total past 32 KB; eight
            // full chunks reach exactly 32768, and any further byte is rejected.
            val rawBody = connection.inputStream.use { stream ->
                val bytes = ByteArrayOutputStream()
                val buffer = ByteArray(4_096)
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    require(bytes.size() + count <= 32_768) { "Ответ сайта слишком большой" }
                    bytes.write(buffer, 0, count)
                }
                bytes.toString(Charsets.UTF_8.name())
            }
            val received = SystemClock.elapsedRealtime()
            // Timeouts apply per connect and per read, so the whole exchange is capped at 15 s
            // here.
            require(received - sentAt <= 15_000) { "Ответ сайта пришёл слишком поздно" }
            val response = JSONObject(rawBody)
            require(response.getString("algorithm") == "RS256") { "Неверный алгоритм подписи сайта" }
            val serverKey = c.resources.openRawResource(R.raw.access_server_public_key)
                .bufferedReader().readText()
            val publicKey = Base64.decode(serverKey, Base64.DEFAULT)
            // key_id must equal the first 16 hex characters of the SHA-256 of the bundled key's
            // decoded bytes.
            require(response.getString("key_id") == AccessLease.hexSha256(publicKey).take(16)) {
                "Ключ сайта не совпадает с ключом приложения"
            }
            val payload = Base64.decode(response.getString("payload"), Base64.DEFAULT)
            require(
                AccessLease.verify(
                    payload,
                    Base64.decode(response.getString("signature"), Base64.DEFAULT),
                    publicKey
                )
            ) { "Подпись ответа сайта неверна" }
            // Only the verified payload bytes are parsed from here on; other envelope fields are
            // ignored after the checks above.
            val json = JSONObject(String(payload, Charsets.UTF_8))
            val minimumVersion = json.number("minimum_version")
            // Passes the echoed nonce, device hash and installation code next to the local values,
            // with the minimum version and this build's version code.
            AccessLease.bind(
                json.number("protocol"),
                json.getString("product"),
                json.getString("nonce"),
                nonce,
                json.getString("device_hash"),
                id.device,
                json.getString("installation_code"),
                id.code,
                minimumVersion,
                142L
            )
            // The lease keeps sentAt and the receive time in elapsedRealtime beside the server
            // timestamps.
            val result = AccessLease(
                json.getString("status"),
                json.number("server_time"),
                json.number("trial_started_at"),
                json.number("trial_expires_at"),
                json.number("access_expires_at"),
                json.number("lease_expires_at"),
                sentAt,
                SystemClock.elapsedRealtime(),
            )
            // Passes whether a license was sent, plus its expires and issued fields, or 0 for both
            // when none was.
            result.checkDocument(
                verifiedLicense != null,
                verifiedLicense?.getLong("expires") ?: 0,
                verifiedLicense?.getLong("issued") ?: 0,
                minimumVersion,
                142L
            )
            return result
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Accepts only integral JSON values: org.json yields Double for fractional numbers and String
     * for quoted ones, and both are rejected. The error text mentions time even for protocol or
     * version fields.
     */
    private fun JSONObject.number(name: String): Long {
        val value = get(name)
        require(value is Long || value is Int) { "Неверный формат времени сайта" }
        return (value as Number).toLong()
    }
}
