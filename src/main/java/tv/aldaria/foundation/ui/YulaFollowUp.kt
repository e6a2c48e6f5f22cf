package tv.aldaria.foundation.ui

/** Outcome of a phrase heard while a channel clarification may be pending (see YulaDialogue.follow). */
sealed interface YulaFollowUp {
    /** The dialogue answers by itself: cancelled, expired or the prompt again. */
    data class Reply(val text: String) : YulaFollowUp

    /** A choice was made; key is the chosen entry's lockKey. */
    data class Selected(val key: String) : YulaFollowUp

    /** Not an answer to the dialogue: the phrase runs as an ordinary command. */
    data object NewCommand : YulaFollowUp
}
