/*
 * Checks yulaVoiceCommand, which turns a spoken or typed Russian phrase into a YulaVoiceCommand
 * made of a kind, a text and a value. It also checks YulaChannelIndex matching a parsed name
 * against playlist entries, and YulaDialogue asking a numbered clarification question and reading
 * the answer. The dialogue test calls offer again before every follow and passes the same key
 * string to both, except in the last case, where a different key makes the answer stale.
 */
package tv.aldaria.foundation

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.aldaria.foundation.ui.ChannelEntry
import tv.aldaria.foundation.ui.M3uChannel
import tv.aldaria.foundation.ui.YulaChannelIndex
import tv.aldaria.foundation.ui.YulaDialogue
import tv.aldaria.foundation.ui.YulaFollowUp
import tv.aldaria.foundation.ui.YulaVoiceCommand
import tv.aldaria.foundation.ui.yulaVoiceCommand

/** The phrases of the phone page and of speech, parsed into the commands YulaHub.execute runs. */
@RunWith(RobolectricTestRunner::class)
class YulaVoiceCommandTest {
    @Test
    fun phonePageKeysAndSpokenCommandsParse() {
        val keys = mapOf(
            "тише" to "VOLUME_DOWN", "вверх" to "UP", "громче" to "VOLUME_UP", "влево" to "LEFT", "ок" to "OK",
            "вправо" to "RIGHT", "назад" to "BACK", "вниз" to "DOWN", "меню" to "MENU", "выключи звук" to "MUTE",
        )
        // The phrase is the assertion message, so a failing key names itself.
        keys.forEach { (phrase, kind) -> assertEquals(phrase, YulaVoiceCommand(kind), yulaVoiceCommand(phrase)) }
        assertEquals(YulaVoiceCommand("PAGE", "HOME"), yulaVoiceCommand("на главную"))
        assertEquals(YulaVoiceCommand("PAGE", "TV"), yulaVoiceCommand("открой телевидение"))
        // The address word and the trailing punctuation are dropped, and the channel name is
        // lowercased.
        assertEquals(YulaVoiceCommand("CHANNEL", "матч тв"), yulaVoiceCommand("Юла, включи Матч ТВ!"))
        assertEquals(YulaVoiceCommand("SEARCH", "фильм про космос"), yulaVoiceCommand("Найди фильм про космос"))
    }

    @Test
    fun valuesDirectionsAndAmbiguousWords() {
        assertEquals(YulaVoiceCommand("VOLUME_SET", value = 50), yulaVoiceCommand("громкость 50%"))
        // Volume levels above 100 are clamped, so 150 gives 100.
        assertEquals(YulaVoiceCommand("VOLUME_SET", value = 100), yulaVoiceCommand("громкость на 150"))
        // Seek values are seconds, negative going back: "назад на 10 секунд" gives -10, and
        // "вперёд на 2 минуты" gives 120.
        assertEquals(YulaVoiceCommand("SEEK", value = -10), yulaVoiceCommand("перемотай назад на 10 секунд"))
        assertEquals(YulaVoiceCommand("SEEK", value = 120), yulaVoiceCommand("вперёд на 2 минуты"))
        assertEquals(YulaVoiceCommand("PAGE", "SETTINGS"), yulaVoiceCommand("открой настройки"))
        // A name with punctuation is kept as said and found in the playlist.
        val channels = listOf("Матч ТВ", "ТВ-3").map { ChannelEntry("p", "Плейлист", M3uChannel(it, "http://tv/$it")) }
        val tv3 = yulaVoiceCommand("Юла, включи ТВ-3")
        assertEquals(YulaVoiceCommand("CHANNEL", "тв-3"), tv3)
        // Only "ТВ-3" matches "тв-3". "Матч ТВ" does not, although it also contains "ТВ".
        assertEquals(listOf(channels[1]), YulaChannelIndex(channels).matches(tv3.text))
        assertEquals(YulaVoiceCommand("UNMUTE"), yulaVoiceCommand("включи звук"))
        // INPUT keeps the text in its spoken case, unlike channel names.
        assertEquals(YulaVoiceCommand("INPUT", "Привет Мир"), yulaVoiceCommand("Юла, введи Привет Мир"))
    }

    @Test
    fun dialogueAnswersStayChannelsAndTheRestIsRepliedTo() {
        // YulaDialogue keeps only CHANNEL and UNKNOWN phrases as answers to its question.
        assertEquals(YulaVoiceCommand("CHANNEL", "второй"), yulaVoiceCommand("второй"))
        assertEquals(YulaVoiceCommand("CHANNEL", "номер 2"), yulaVoiceCommand("номер 2"))
        // Cancelling parses to a command whose text is the reply to speak.
        assertEquals("Хорошо, выбор отменён", yulaVoiceCommand("Отмена").text)
        assertEquals("REPLY", yulaVoiceCommand("Юла").kind)
        assertEquals("UNKNOWN", yulaVoiceCommand("расскажи мне пожалуйста что сегодня было интересного в мире").kind)
    }

    @Test
    fun clarificationAnswersSelectTheOfferedChannel() {
        val entries = listOf("Матч ТВ", "Матч Футбол 1", "Матч Арена").map { ChannelEntry("p", "Плейлист", M3uChannel(it, "http://tv/$it")) }
        val dialogue = YulaDialogue()
        assertEquals("Уточните канал: 1 — Матч ТВ; 2 — Матч Футбол 1; 3 — Матч Арена. Назовите вариант или номер.", dialogue.offer(entries, "ADULT:0:0"))
        // The ordinal "второй" selects the second offered entry, index 1. The address word before
        // it is ignored.
        assertEquals(YulaFollowUp.Selected(entries[1].lockKey), dialogue.follow("Юла, второй", "ADULT:0:0"))
        dialogue.offer(entries, "ADULT:0:0")
        assertEquals(YulaFollowUp.Selected(entries[2].lockKey), dialogue.follow("включи Матч Арена", "ADULT:0:0"))
        dialogue.offer(entries, "ADULT:0:0")
        // A phrase that is a command of its own ends the clarification instead of selecting a
        // channel.
        assertEquals(YulaFollowUp.NewCommand, dialogue.follow("громче", "ADULT:0:0"))
        dialogue.offer(entries, "ADULT:0:0")
        assertEquals(YulaFollowUp.Reply("Выбор устарел. Назовите канал заново."), dialogue.follow("номер 1", "CHILD:1:0"))
    }
}
