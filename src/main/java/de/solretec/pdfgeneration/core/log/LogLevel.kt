package de.solretec.pdfgeneration.core.log

import de.solretec.pdfgeneration.core.generated.LibInfo

/**
 * Logging level definition with utility for checking the active threshold.
 */
enum class LogLevel {
    VERBOSE, DEBUG, INFO, WARNING, ERROR;

    companion object {
        var defaultLevel = LibInfo.DEFAULT_LOG_LEVEL
        fun shouldLog(logLevel: LogLevel): Boolean {
            // Compares declaration order: with defaultLevel WARNING, WARNING and ERROR pass but
            // INFO does not.
            return logLevel.ordinal >= defaultLevel.ordinal
        }
    }
}
