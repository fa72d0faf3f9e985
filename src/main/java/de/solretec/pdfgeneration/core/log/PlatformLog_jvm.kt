package de.solretec.pdfgeneration.core.log

import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * JVM implementation:
 * - Logs to a file under temp/logs/app.log
 * - If file writing fails, falls back to println(...)
 * - Guards with LogLevel.shouldLog
 */
fun platformLog(tag: String, message: String, logLevel: LogLevel = LogLevel.INFO) {
    // Checked first so that filtered messages cost no file access.
    if (!LogLevel.shouldLog(logLevel)) return
    try {
        val dir = File("temp/logs")
        // The path is relative to the process working directory.
        if (!dir.exists()) dir.mkdirs()
        val logFile = File(dir, "app.log")

        val timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now().atOffset(ZoneOffset.UTC))
        val threadName = Thread.currentThread().name
        val emoji = when (logLevel) {
            LogLevel.VERBOSE -> "💬"
            LogLevel.DEBUG -> "🔍"
            LogLevel.INFO -> "ℹ️"
            LogLevel.WARNING -> "⚠️"
            LogLevel.ERROR -> "🔥"
        }

        // Fast sanitization: strip NUL and CR, turn LF into a space
        fun sanitize(s: String): String = s
            .replace("\u0000", "")
            .replace("\r", "")
            .replace("\n", " ")

        // The sanitized fields keep each entry on a single line.
        val line = "$timestamp $emoji [${logLevel.name}] [${sanitize(tag)}] [${sanitize(threadName)}] ${sanitize(message)}\n"

        try {
            // The second argument, true, appends instead of truncating earlier entries.
            FileOutputStream(logFile, true).use { fos ->
                fos.write(line.toByteArray(Charsets.UTF_8))
                // sync forces the entry to disk before returning, trading speed for durability.
                fos.fd.sync()
            }
        } catch (ioEx: Throwable) {
            // Retry with a plain append
            try { logFile.appendText(line) } catch (_: Throwable) {
                // Fallback to console
                try { println("[LOG][$tag][$logLevel] $message") } catch (_: Throwable) {}
            }
        }
    } catch (t: Throwable) {
        // Truly never throw from logging
        try { println("[LOG][$tag] $message") } catch (_: Throwable) {}
    }
}
