/*
 * Callbacks an implementer receives when some operation starts, is cancelled, or completes.
 */
package com.cysadex.call

interface CompletionListener {
    fun onStart()
    fun onCancel()
    fun onCompletion()
}
