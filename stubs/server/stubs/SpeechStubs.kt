// Stand-in for the model downloads of the local speech subtitles (LocalSpeechSettings.prepare):
// huggingface.co serves whisper.cpp ggml models and argos-net.com the Argos en->ru translation package.
// Both files are made at request time from the requested name: a ggml model of the published size whose
// header carries that model's dimensions (no weights), and a package zip with the metadata, tokenizer and
// CTranslate2 model paths the code checks (placeholder contents). The stand-in engine (stubs/native) reads no weights.
package stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object SpeechStubs {
    // name -> size in MiB, audio/text state, heads, layers, ggml ftype
    private val models = mapOf(
        "tiny" to listOf(75, 384, 6, 4, 1),
        "base" to listOf(142, 512, 8, 6, 1),
        "tiny-q5_1" to listOf(31, 384, 6, 4, 9),
    )
    private val modelPath = Regex("/ggerganov/whisper\\.cpp/resolve/main/ggml-([a-z0-9_-]+)\\.bin")
    private val packagePath = Regex("/v1/translate-([a-z]{2})_([a-z]{2})-(\\d+)_(\\d+)\\.argosmodel")

    fun register() {
        StubServer.host("huggingface.co") { req ->
            val name = modelPath.matchEntire(req.path)?.groupValues?.get(1)
            val spec = models[name] ?: return@host StubServer.Response(404, "Entry not found", "text/plain")
            StubServer.Response(200, model(spec), "application/octet-stream")
        }
        StubServer.host("argos-net.com") { req ->
            val match = packagePath.matchEntire(req.path) ?: return@host StubServer.Response(404, "Not found", "text/plain")
            val (from, to, major, minor) = match.destructured
            StubServer.Response(200, argosPackage(from, to, "$major.$minor"), "application/zip")
        }
    }

    private fun model(spec: List<Int>): ByteArray {
        val (mib, state, heads, layers, ftype) = spec
        val bytes = ByteArray(mib * 1_048_576)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
            .put(intArrayOf(0x6767_6d6c, 51_865, 1500, state, heads, layers, 448, state, heads, layers, 80, ftype))
        return bytes
    }

    private fun argosPackage(from: String, to: String, version: String): ByteArray {
        val root = "translate-${from}_$to-${version.replace('.', '_')}/"
        val files = mapOf(
            "metadata.json" to """{"package_version":"$version","from_code":"$from","to_code":"$to","type":"translate"}""",
            "sentencepiece.model" to "sentencepiece $from-$to",
            "model/config.json" to """{"add_source_bos":false,"add_source_eos":false}""",
            "model/model.bin" to "ctranslate2 $from-$to",
            "model/shared_vocabulary.json" to "[]",
        )
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            files.forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(root + name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }
}
