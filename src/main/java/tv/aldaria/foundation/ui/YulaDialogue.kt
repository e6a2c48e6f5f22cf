/*
 * Keeps up to four channel choices offered for clarification, along with a policy string and a
 * deadline, and interprets the next utterance against them. offer stores the choices and returns
 * the spoken prompt. follow turns a phrase into a reply, a selected lock key or a new command. All
 * public methods synchronize on the instance. Selecting, cancelling, expiring or passing a phrase
 * on clears the state, while a reprompt keeps it.
 */
package tv.aldaria.foundation.ui

/** Короткий модальный диалог уточнения. Не ждёт речь: следующий распознанный фрагмент
 * сначала пытается назвать вариант или отменяет выбор, иначе окно сразу закрывается и
 * команда идёт обычным диспетчером. */
class YulaDialogue(private val now: () -> Long = { System.nanoTime() / 1_000_000L }) {
    private data class Choice(val key: String, val name: String)
    private var options: List<Choice> = emptyList()
    private var until = 0L
    private var policy = ""

    @Synchronized fun clear() { options = emptyList(); until = 0L; policy = "" }

    @Synchronized fun offer(entries: List<ChannelEntry>, policy: String): String {
        options = entries.take(4).map { Choice(it.lockKey, it.channel.name) }
        this.policy = policy
        // now() returns milliseconds by default, so the choice lasts 45 seconds; offering an empty
        // list leaves options empty, and follow then passes every non-cancel phrase on as a new
        // command.
        until = now() + 45_000
        return prompt()
    }

    private fun prompt(): String {
        val list = options.mapIndexed { i, c -> "${i + 1} — ${c.name}" }.joinToString("; ")
        return "Уточните канал: $list. Назовите вариант или номер."
    }

    @Synchronized fun follow(raw: String, currentPolicy: String): YulaFollowUp {
        val s = yulaText(raw)
        // Cancel words are checked before the emptiness test, so they get the cancel reply even
        // when nothing is pending.
        if (s in setOf("отмена", "отмени", "не надо", "нет", "забудь", "отмени выбор")) {
            clear(); return YulaFollowUp.Reply("Хорошо, выбор отменён")
        }
        if (options.isEmpty()) return YulaFollowUp.NewCommand
        val parsedCommand = yulaVoiceCommand(raw)
        // Any other parsed kind abandons the choice and lets the normal dispatcher handle the
        // phrase.
        if (parsedCommand.kind !in setOf("CHANNEL", "UNKNOWN")) {
            clear(); return YulaFollowUp.NewCommand
        }
        // Leading verbs and filler repeat-strip, so "выбери номер два" becomes "два"; "второй
        // вариант" becomes "второй"; blank parsed text falls back to the normalized raw phrase.
        val clean = (parsedCommand.text.takeIf { it.isNotBlank() } ?: s).replace(Regex("^(?:(?:выбери|включи|открой|покажи|вариант|номер|канал)\\s+)+"), "")
            .removeSuffix(" вариант").trim()
        val number = mapOf(
            "первый" to 1, "первую" to 1, "один" to 1, "второй" to 2, "вторую" to 2, "два" to 2,
            "третий" to 3, "третью" to 3, "три" to 3, "четвертый" to 4, "четвертую" to 4, "четыре" to 4,
        )[clean] ?: clean.toIntOrNull()
        // A number beyond the list, such as 3 with two options, yields null here.
        val ordinal = number?.let { options.getOrNull(it - 1) }
        val matches = yulaChannelMatches(clean, options.map { it.name })
        // Фраза относится к диалогу: номер, совпадение по имени или общий вопрос о вариантах
        val generic = number != null || matches.isNotEmpty() || s in setOf("да", "какие варианты", "повтори", "повтори варианты")
        // Expiry and policy change are checked after parsing, so phrases aimed at the dialog get a
        // stale notice while unrelated ones pass through.
        if (now() >= until || currentPolicy != policy) {
            clear()
            return if (generic) YulaFollowUp.Reply("Выбор устарел. Назовите канал заново.")
            else YulaFollowUp.NewCommand
        }
        if (number != null) {
            // An out-of-range number reprompts and keeps the choice open.
            if (ordinal == null) return YulaFollowUp.Reply(prompt())
            clear(); return YulaFollowUp.Selected(ordinal.key)
        }
        // Only a single name match selects; several matches leave generic true and reprompt.
        if (matches.size == 1) { val key = options[matches.single()].key; clear(); return YulaFollowUp.Selected(key) }
        if (generic) return YulaFollowUp.Reply(prompt())
        clear()
        return YulaFollowUp.NewCommand
    }
}
