/*
 * Subclasses FileProvider unchanged, so it exists as a distinct provider class.
 */
package tv.aldaria.foundation.ui

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
