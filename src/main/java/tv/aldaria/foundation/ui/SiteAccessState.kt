/*
 * Immutable snapshot of a site access check; the defaults describe a check still in progress, not
 * yet permitted, with every expiry and remaining time at zero.
 */
package tv.aldaria.foundation.ui

data class SiteAccessState(
    val permitted: Boolean = false,
    val status: String = "checking",
    val message: String = "Подключаемся к сайту для проверки доступа…",
    val trialExpires: Long = 0,
    val accessExpires: Long = 0,
    val remainingSeconds: Long = 0,
    val certificate: String = ""
)
