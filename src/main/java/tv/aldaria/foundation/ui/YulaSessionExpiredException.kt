/*
 * An IOException subtype with a fixed user-facing message for an expired session.
 */
package tv.aldaria.foundation.ui

import java.io.IOException

class YulaSessionExpiredException : IOException("Сеанс завершён. Создайте новый QR на ТВ.")
