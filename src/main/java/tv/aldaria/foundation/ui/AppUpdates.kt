/*
 * Fetches signed release metadata from one fixed update host, downloads the announced APK into the
 * cache directory and hands it to the system installer. check runs first: it verifies an RSA
 * signature over the payload with a bundled public key, validates the release fields and returns
 * an AppRelease. download then uses that release's size, SHA-256 and version code, writing to a
 * partial file that becomes aldaria.apk only after size, digest, package, version and signers all
 * match. install takes that file, first opening the unknown-sources setting if the app may not yet
 * request installs.
 */
package tv.aldaria.foundation.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import tv.aldaria.foundation.R

object AppUpdates {
    private const val ENDPOINT =
        "https://updates.example/wp-json/a4-access/v1/update"
    private const val FALLBACK =
        "https://updates.example/?rest_route=/a4-access/v1/update"

    /**
     * Every address, including apk_url from the metadata, passes this gate: HTTPS only, host
     * updates.example in any case, no user info, no explicit port (getPort gives -1) and no
     * fragment. openConnection does not connect yet.
     */
    private fun connection(address: String): HttpsURLConnection {
        val url = URL(address)
        require(
            url.protocol == "https" &&
                url.host.equals("updates.example", true) &&
                url.userInfo == null &&
                url.port == -1 &&
                url.ref == null,
        ) { "Недопустимый адрес обновления" }
        return (url.openConnection() as HttpsURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 15_000
            // With redirects off, a 3xx comes back as its own status and then fails the caller's
            // check for 200, so content never comes from another host.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
        }
    }

    /**
     * Masking with 0xff turns byte -1 into "ff" rather than a sign-extended value; the lowercase
     * output is what the sha regex and the digest comparison expect.
     */
    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Accepts only values org.json parsed as integers: 1 passes, while 1.0 (a Double) or "1" (a
     * String) fail, and a missing name throws from get.
     */
    private fun JSONObject.number(name: String): Long {
        val value = get(name)
        require(value is Int || value is Long) { "Неверное поле $name" }
        return (value as Number).toLong()
    }

    suspend fun check(context: Context): AppRelease? {
        // The lambda returns text to stop or null to move on, which only a 404 from ENDPOINT does;
        // any other status, including a 404 from FALLBACK, throws.
        val text = listOf(ENDPOINT, FALLBACK).firstNotNullOfOrNull { address ->
            currentCoroutineContext().ensureActive()
            val connection = connection(address)
            try {
                val code = connection.responseCode
                // A missing primary route moves on to the query-string route
                if (code == 404 && address == ENDPOINT) return@firstNotNullOfOrNull null
                require(code == 200) { "Сайт обновлений ответил HTTP $code" }
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val chunk = ByteArray(4096)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(chunk)
                        if (read < 0) break
                        // Checked before writing: with 63,000 bytes held, a 4,096-byte read gives
                        // 67,096 > 65,536 and fails, so the buffer never exceeds 64 KiB.
                        require(output.size() + read <= 65_536) { "Слишком большой ответ сайта" }
                        output.write(chunk, 0, read)
                    }
                    return@firstNotNullOfOrNull String(output.toByteArray(), Charsets.UTF_8)
                }
            } finally {
                connection.disconnect()
            }
        } ?: throw IllegalArgumentException("Required value was null.")
        val envelope = JSONObject(text)
        // Nothing in payload is parsed until the signature over its decoded bytes verifies against
        // the res/raw key, read as Base64 text of an X.509 public key.
        require(envelope.getString("algorithm") == "RS256") { "Неизвестная подпись обновления" }
        val payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT)
        val signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT)
        val publicKey = context.resources.openRawResource(R.raw.access_server_public_key)
            .bufferedReader(Charsets.UTF_8).use { reader ->
            KeyFactory.getInstance("RSA").generatePublic(
                X509EncodedKeySpec(Base64.decode(reader.readText(), Base64.DEFAULT)),
            )
        }
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(publicKey)
        verifier.update(payload)
        require(verifier.verify(signature)) { "Подпись сведений об обновлении не прошла проверку" }

        val metadata = JSONObject(String(payload, Charsets.UTF_8))
        require(metadata.number("protocol") == 1L && metadata.getString("product") == "ARTURY4-TV") {
            "Сведения относятся к другому приложению"
        }
        // getBoolean would also accept the string "true", so the type is checked first to demand a
        // real JSON boolean.
        require(metadata.get("published") is Boolean) { "Неверный статус выпуска" }
        if (!metadata.getBoolean("published")) {
            AppUpdateMonitor.record(null)
            return null
        }
        val release = metadata.getJSONObject("release")
        val code = release.number("version_code")
        val size = release.number("size_bytes")
        val name = release.getString("version_name")
        val notes = release.getString("notes")
        val sha = release.getString("sha256")
        val url = release.getString("apk_url")
        // version_code must fit in an Int for older PackageInfo.versionCode; size is capped at 512
        // MiB (536,870,912 bytes); sha must be 64 lowercase hex characters, as hex produces.
        require(code in 1L..Int.MAX_VALUE && size in 1L..(512L * 1024L * 1024L) &&
            name.length in 1..80 && notes.length <= 12_000 && sha.matches(Regex("[0-9a-f]{64}")) && url.length <= 2_048) {
            "Неверные сведения о выпуске"
        }
        // Builds and drops a connection only to run the scheme and host checks of connection on
        // apk_url; no request is sent.
        connection(url).disconnect()
        val path = URL(url).path
        // Only the path is tested, so /files/app.apk?x=1 has path /files/app.apk and passes.
        require(path.endsWith(".apk", ignoreCase = true)) { "Адрес не указывает на APK" }
        currentCoroutineContext().ensureActive()
        val result = AppRelease(code, name, url, sha, size, notes)
        AppUpdateMonitor.record(result)
        return result
    }

    suspend fun download(
        context: Context,
        release: AppRelease,
        onProgress: (Int) -> Unit,
    ): File {
        // Only releases newer than the version code of this build (142) are accepted
        require(release.code > 142L) { "Эта версия уже установлена" }
        val directory = File(context.cacheDir, "app-update").also(File::mkdirs)
        val partial = File(directory, "download.part")
        val target = File(directory, "aldaria.apk")
        // Leftovers from an earlier attempt are removed so a stale aldaria.apk cannot remain if
        // this download fails.
        partial.delete(); target.delete()
        val connection = connection(release.url)
        val startedAt = SystemClock.elapsedRealtime()
        try {
            require(connection.responseCode == 200) {
                "Не удалось скачать APK: HTTP ${connection.responseCode}"
            }
            // An absent or non-numeric header skips this check; the byte count is enforced again
            // while reading.
            connection.getHeaderField("Content-Length")?.toLongOrNull()?.let { remote ->
                require(remote < 0 || remote == release.size) { "Размер файла на сайте не совпадает" }
            }
            // Needs room for the APK plus 16 MiB, e.g. a 40 MiB release needs more than 56 MiB
            // free.
            require(directory.usableSpace > release.size + 16L * 1024L * 1024L) {
                "Недостаточно свободного места"
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            var lastPercent = -1
            connection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val chunk = ByteArray(65_536)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        // The ten-minute limit covers the whole download and is tested between
                        // chunks; a single stalled read is bounded by the 15-second read timeout.
                        require(SystemClock.elapsedRealtime() - startedAt < 10 * 60_000L) {
                            "Время скачивания истекло. Попробуйте снова"
                        }
                        val read = input.read(chunk)
                        if (read < 0) break
                        total += read
                        require(total <= release.size) { "Сайт прислал файл другого размера" }
                        digest.update(chunk, 0, read)
                        output.write(chunk, 0, read)
                        // Integer percent, e.g. 5,000,000 of 10,000,000 bytes gives 50; onProgress
                        // fires only when it changes, so at most 101 times.
                        val progress = (total * 100 / release.size).toInt()
                        if (progress != lastPercent) { lastPercent = progress; onProgress(progress) }
                    }
                }
            }
            require(total == release.size && hex(digest.digest()) == release.sha) {
                "APK повреждён или не совпадает с опубликованным файлом"
            }
            // The APK is checked before the rename, so aldaria.apk only exists once every check
            // has passed.
            verifyApk(context, partial, release)
            require(partial.renameTo(target)) { "Не удалось сохранить APK" }
        } catch (error: Throwable) {
            connection.disconnect()
            partial.delete()
            throw error
        }
        connection.disconnect()
        partial.delete()
        return target
    }

    /**
     * Reduces each signer certificate to the hex SHA-256 of its encoded bytes so packages can be
     * compared as sets of fingerprints.
     */
    private fun certificates(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners
        } else @Suppress("DEPRECATION") info.signatures
        return signatures.orEmpty().map {
            hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
        }.toSet()
    }

    private fun verifyApk(context: Context, file: File, release: AppRelease) {
        val flags = if (Build.VERSION.SDK_INT >= 28) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val archive = checkNotNull(context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)) {
            "Android не распознал APK"
        }
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        val code = if (Build.VERSION.SDK_INT >= 28) {
            archive.longVersionCode
        } else @Suppress("DEPRECATION") archive.versionCode.toLong()
        // The archive must be this app's own package with exactly the version code the signed
        // metadata announced.
        require(archive.packageName == context.packageName && code == release.code &&
            code > 142L) {
            "APK имеет другой пакет или номер версии"
        }
        val archiveSigners = certificates(archive)
        val installedSigners = certificates(installed)
        // The sets must be equal and non-empty, so an unsigned archive or one with an extra or
        // missing signer is rejected.
        require(archiveSigners.isNotEmpty() && archiveSigners == installedSigners) {
            "APK подписан другим ключом. Переход с debug на release выполняется отдельно"
        }
        require(((archive.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            "Отладочную сборку нельзя установить как релизное обновление"
        }
    }

    fun install(context: Context, file: File) {
        require(file.isFile) { "Сначала скачайте обновление" }
        // Without install permission on API 26+, only this package's settings screen opens and
        // nothing is installed; install must be called again afterwards.
        if (Build.VERSION.SDK_INT >= 26 && !context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        // The authority must match a FileProvider declared for this package whose paths include
        // cacheDir/app-update.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.update-files", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Placing the URI in ClipData too lets FLAG_GRANT_READ_URI_PERMISSION reach the installer
        // receiving the intent.
        intent.clipData = ClipData.newRawUri("Обновление АРТУРЫ4", uri)
        context.startActivity(intent)
    }
}
