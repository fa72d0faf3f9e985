/*
 * Holds fixed library constants; DEFAULT_LOG_LEVEL seeds LogLevel.defaultLevel, so by default only
 * ERROR messages get logged.
 */
package de.solretec.pdfgeneration.core.generated

import de.solretec.pdfgeneration.core.log.LogLevel

object LibInfo {
    val DEFAULT_LOG_LEVEL = LogLevel.ERROR
    const val VERSION = "1.0.1"
    const val IS_DEBUG_BUILD = false
}
