/*
 * Stores the on-device speech settings in private shared preferences and installs two models under
 * the no-backup directory: a speech model file and an en-ru translation package. The readers fall
 * back to a default when the stored value is missing or not in the allowed list. prepare first
 * fetches and header-checks the speech model when the current file's size is outside the range for
 * the chosen model. It then downloads, filters and unpacks the translation archive into a staging
 * directory, swaps that into place, and finally requires ready to pass. download handles redirects
 * itself, so every hop is checked for HTTPS.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import java.io.DataInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile
import org.json.JSONObject

object LocalSpeechSettings {
    /**
     * Each tag is paired with its display label, and the tags match those accepted by language and
     * setLanguage.
     */
    val languages = listOf(
        "auto" to "Автоматически",
        "en" to "Английский",
    )

    /**
     * takeIf discards stored values outside the allowed list, so a stored "ru" reads back as
     * "auto".
     */
    fun language(c: Context): String =
        c.getSharedPreferences("a4_local_speech", Context.MODE_PRIVATE)
            .getString("language", "auto")
            .takeIf { it in listOf("auto", "en") } ?: "auto"

    fun setLanguage(c: Context, tag: String) {
        // Any other tag throws IllegalArgumentException, so callers should offer only the tags in
        // languages.
        require(tag in listOf("auto", "en"))
        c.getSharedPreferences("a4_local_speech", Context.MODE_PRIVATE)
            .edit().putString("language", tag).apply()
    }

    /**
     * Files in the no-backup directory are excluded from Android automatic backup, which keeps the
     * large model files out of backups.
     */
    fun directory(c: Context): File = File(c.noBackupFilesDir, "a4_local_speech")

    /**
     * Uses the same fallback as language, so an unknown stored name reads back as "tiny".
     */
    fun modelName(c: Context): String =
        c.getSharedPreferences("a4_local_speech", Context.MODE_PRIVATE)
            .getString("model", "tiny")
            .takeIf { it in listOf("tiny", "base", "tiny-q5_1") } ?: "tiny"

    fun setModel(c: Context, name: String) {
        require(name in listOf("tiny", "base", "tiny-q5_1"))
        c.getSharedPreferences("a4_local_speech", Context.MODE_PRIVATE)
            .edit().putString("model", name).apply()
    }

    // Accepted file sizes for each speech model.
    private fun limits(c: Context) = when (modelName(c)) {
        "base" -> 130L * 1_048_576L..160L * 1_048_576L
        "tiny-q5_1" -> 20L * 1_048_576L..45L * 1_048_576L
        else -> 60L * 1_048_576L..90L * 1_048_576L
    }

    /**
     * The file name follows the current model name, so switching models points to a different
     * file; earlier files stay until remove.
     */
    fun model(c: Context): File = File(directory(c), "ggml-${modelName(c)}.bin")

    /**
     * Finds the first directory, starting with en-ru itself, that holds both the tokenizer and
     * model/model.bin, so the package may sit a few levels below en-ru.
     */
    fun translationRoot(c: Context): File? = File(directory(c), "en-ru").walkTopDown()
        .maxDepth(3)
        .firstOrNull {
            it.isDirectory &&
                File(it, "sentencepiece.model").isFile &&
                File(it, "model/model.bin").isFile
        }

    /**
     * The speech model is judged only by size: a missing file has length 0, which falls outside
     * every range (tiny, for example, needs 60 to 90 MiB).
     */
    fun ready(c: Context): Boolean =
        model(c).length() in limits(c) && translationRoot(c) != null

    fun report(c: Context): String =
        c.getSharedPreferences("a4_local_speech", Context.MODE_PRIVATE)
            .getString("report", "").orEmpty()

    /**
     * take(6000) caps the stored text at 6,000 characters.
     */
    fun saveReport(c: Context, text: String) {
        c.getSharedPreferences("a4_local_speech", Context.MODE_PRIVATE)
            .edit().putString("report", text.take(6_000)).apply()
    }

    /**
     * Removes both models and any leftover downloads; the preferences are left untouched.
     */
    fun remove(c: Context) {
        directory(c).deleteRecursively()
    }

    fun prepare(c: Context, language: String, progress: (String) -> Unit) {
        require(language in listOf("auto", "en")) { "Неподдерживаемый режим языка" }
        val directory = directory(c)
        directory.mkdirs()
        // The free-space check runs after mkdirs so that usableSpace is read from an existing
        // directory.
        require(directory.usableSpace >= 1_073_741_824L) {
            "Для подготовки моделей нужен 1 ГБ свободного места"
        }

        val model = model(c)
        // A file whose size is already in range is kept, so repeated calls skip the download.
        if (model.length() !in limits(c)) {
            // Downloading to a separate file means a partial transfer never sits at the model path
            // that ready checks.
            val temporary = File(directory, "${modelName(c)}.download")
            try {
                // Passing the range's upper bound makes download abort as soon as the body grows
                // past the largest accepted size.
                download(
                    "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-${modelName(c)}.bin",
                    temporary,
                    limits(c).last,
                ) {
                    progress("Модель речи: ${it / 1_048_576} МБ")
                }
                // download enforces only the upper bound, so the lower bound is checked here.
                require(temporary.length() in limits(c)) { "Модель загружена не полностью" }
                temporary.inputStream().use { input ->
                    val header = ByteArray(48)
                    DataInputStream(input).readFully(header)
                    // values[i] holds bytes 4*i to 4*i+3 of the header, read as a little-endian
                    // int.
                    val values = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
                    // Checks the ggml magic and the dimensions expected for the selected model.
                    require(
                        values[0] == 0x6767_6d6c &&
                            values[2] == 1500 &&
                            values[3] == (if (modelName(c) == "base") 512 else 384) &&
                            values[5] == (if (modelName(c) == "base") 6 else 4) &&
                            values[7] == values[3] &&
                            values[9] == values[5] &&
                            values[10] == 80,
                    ) { "Неверный заголовок модели Whisper" }
                }
                // The old file is deleted first because renameTo can fail when the target already
                // exists.
                model.delete()
                require(temporary.renameTo(model)) { "Не удалось сохранить модель" }
            } finally {
                // After a successful rename the temporary file no longer exists, so this only
                // removes a failed or rejected download.
                temporary.delete()
            }
        }

        if (translationRoot(c) == null) {
            val archive = File(directory, "en-ru.download")
            val staging = File(directory, "en-ru.staging")
            try {
                download(
                    "https://argos-net.com/v1/translate-en_ru-1_9.argosmodel",
                    archive,
                    300L * 1_048_576L,
                ) {
                    progress("Модель перевода: ${it / 1_048_576} МБ")
                }
                // Clears anything left in staging by an earlier failed run.
                staging.deleteRecursively()
                staging.mkdirs()
                progress("Подготовка модели перевода…")
                ZipFile(archive).use { zip ->
                    val entries = zip.entries().toList()
                    // Caps the entry count before any entry is processed.
                    require(entries.size <= 2_000) { "Слишком много файлов модели" }
                    val tokenizer = entries.firstOrNull {
                        !it.isDirectory &&
                            it.name.substringAfterLast('/') == "sentencepiece.model"
                    } ?: error("В пакете нет поддерживаемого токенизатора")
                    // root is the tokenizer's folder prefix with a trailing slash, for example
                    // "pkg/sentencepiece.model" gives "pkg/", and a top-level tokenizer gives "".
                    val root = tokenizer.name.substringBeforeLast('/', "")
                        .let { if (it.isBlank()) "" else "$it/" }
                    var written = 0L
                    entries.filterNot { it.isDirectory }.forEach { entry ->
                        val name = entry.name
                        // The path check runs before the filter, so even skipped entries must have
                        // acceptable names.
                        require(speechArchivePathAllowed(name)) { "Некорректный путь в модели" }
                        // Only the tokenizer, metadata.json and the model/ subtree under root are
                        // extracted.
                        if (name != tokenizer.name &&
                            name != "${root}metadata.json" &&
                            !name.startsWith("${root}model/")
                        ) return@forEach

                        // The canonical-path check rejects names that resolve outside staging,
                        // such as ones containing "../".
                        val destination = File(staging, name)
                        require(
                            destination.canonicalPath.startsWith(staging.canonicalPath + File.separator),
                        ) { "Путь модели выходит за каталог" }
                        destination.parentFile.mkdirs()
                        zip.getInputStream(entry).use { input ->
                            destination.outputStream().use { output ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // written accumulates across all entries, so the 512 MiB cap
                                    // applies to the whole extraction rather than to each file.
                                    written += read
                                    require(written <= 512L * 1_048_576L) { "Распакованная модель превышает лимит" }
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                    }
                    val sourceLanguages = File(staging, root + "metadata.json").let {
                        // The size is checked before the text is read, so a missing or oversized
                        // file fails early.
                        require(it.length() in 1L..64L * 1024) { "Нет корректного описания модели" }
                        JSONObject(it.readText())
                    }
                    require(
                        sourceLanguages.optString("from_code") == "en" &&
                            sourceLanguages.optString("to_code") == "ru",
                    ) { "Пакет не соответствует языкам теста" }
                    require(File(staging, "${root}model/model.bin").length() > 0L) {
                        "В пакете нет модели перевода"
                    }
                }
                // The installed package is replaced only after staging has passed every check.
                File(directory, "en-ru").deleteRecursively()
                require(staging.renameTo(File(directory, "en-ru"))) { "Не удалось установить модель перевода" }
            } finally {
                // After a successful rename, staging is gone, so these calls only clean up failed
                // attempts.
                archive.delete()
                staging.deleteRecursively()
            }
        }
        // Confirms both models through the same test used elsewhere, which also catches a speech
        // file removed in the meantime.
        require(ready(c)) { "Модели не готовы" }
    }

    private fun download(address: String, destination: File, limit: Long, progress: (Long) -> Unit) {
        var url = address
        // Each pass makes one request, and a redirect response replaces url and moves on to the
        // next pass.
        repeat(6) {
            require(URL(url).protocol == "https") { "Загрузка модели требует HTTPS" }
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                // Redirects are followed manually so that the HTTPS check above applies to every
                // hop.
                instanceFollowRedirects = false
            }
            try {
                val status = connection.responseCode
                if (status in listOf(301, 302, 303, 307, 308)) {
                    val location = connection.getHeaderField("Location") ?: error("Не получен адрес модели")
                    url = URL(URL(url), location).toString()
                } else {
                    require(status == 200) { "Модель недоступна (HTTP $status)" }
                    var written = 0L
                    connection.inputStream.use { input ->
                        destination.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var reported = 0L
                            while (true) {
                                // Checking for interruption between reads lets a cancelled worker
                                // thread stop mid-transfer.
                                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                                val read = input.read(buffer)
                                if (read < 0) break
                                written += read
                                require(written <= limit) { "Размер модели превышает лимит теста" }
                                output.write(buffer, 0, read)
                                // Progress is reported at most once per MiB; with full 64 KiB
                                // reads, that is every 16 reads.
                                if (written - reported >= 1_048_576L) {
                                    reported = written
                                    progress(written)
                                }
                            }
                        }
                    }
                    // An empty body is rejected even when the status is 200.
                    require(written > 0L) { "Получен пустой файл модели" }
                    return
                }
            } finally {
                connection.disconnect()
            }
        }
        // Reached only when all six requests returned redirects.
        error("Слишком много перенаправлений при загрузке модели")
    }
}
