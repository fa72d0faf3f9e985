/*
 * Reads a translation catalog from the classpath on the IO dispatcher and returns its raw text
 * unparsed in an I18nLoadResult.
 */
package de.solretec.pdfgeneration.core.templates.shared

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object PlatformI18nLoader {
    suspend fun loadLocale(lang: String, fileName: String = "pdf-report.json"): I18nLoadResult? = withContext(Dispatchers.IO) {
        // For lang "de", this resolves to "i18n/de/pdf-report.json".
        val resourcePath = "i18n/$lang/$fileName"
        return@withContext try {
            val ccl = this.javaClass.classLoader
            // A missing resource returns null with no error message; only a failure while reading
            // produces a result with null content.
            val stream = ccl.getResourceAsStream(resourcePath) ?: return@withContext null
            val content = stream.bufferedReader().use { it.readText() }
            I18nLoadResult(fileName, content, null)
        } catch (t: Throwable) {
            // Return a result with null content so callers can inspect the error message
            I18nLoadResult(fileName, null, t.message)
        }
    }
}
