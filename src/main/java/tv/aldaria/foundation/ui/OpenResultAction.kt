/*
 * Binds one result to an open callback as a no-argument action.
 */
package tv.aldaria.foundation.ui

private class OpenResultAction(
    private val onOpen: (AiResult) -> Unit,
    private val result: AiResult,
) : () -> Unit {
    override fun invoke(): Unit = onOpen(result)
}
