/*
 * Click action that holds one AiResult together with the context and the shared message, archive
 * and selection states. When invoked, it passes all of them to openTvResult.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenTvResultAction(private val context: Context, private val message: MutableState<String>, private val archive: MutableState<String?>, private val selected: MutableState<AiResult?>, private val result: AiResult) : () -> Unit {
                                                        override fun invoke() {
                                                            openTvResult(context, message, archive, selected, result)
                                                        }
                                                    }
