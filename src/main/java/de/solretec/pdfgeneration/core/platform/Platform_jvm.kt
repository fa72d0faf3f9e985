/*
 * Connects a built generator to JavetPdfRenderer: processPDF takes the options and scripts,
 * renders them against the active resource store, and passes exactly one file to the callback.
 * loadPlatformImageBytes reads images bundled on the classpath.
 */
package de.solretec.pdfgeneration.core.platform

import de.solretec.pdfgeneration.core.PdfScriptGenerator
import de.solretec.pdfgeneration.core.log.LogLevel
import de.solretec.pdfgeneration.core.log.platformLog
import de.solretec.pdfgeneration.core.resources.ResourceStore
import de.solretec.pdfgeneration.core.resources.currentJvmResourceStore
import de.solretec.pdfgeneration.core.templates.shared.ArgKey

/**
 * Renders the generator's scripts with JavetPdfRenderer and hands the result to the callback as
 * (name, bytes, mimeType): "<title>.pdf", or "<title>.zip" when the options ask for a separate
 * document per inspection item. Images come from the active ResourceStore, or a new one.
 */
fun processPDF(
    generator: PdfScriptGenerator.Generator,
    callback: (name: String, bytes: ByteArray, mimeType: String) -> Boolean,
) {
    val options = generator.getOptions()
    val scripts = generator.getScripts()
    // With no active store, a new ResourceStore is used, so rendering still runs but finds only
    // the images a new store starts with (ResourceStoreTest expects rackLegend and placeholder
    // there).
    val result = JavetPdfRenderer(currentJvmResourceStore() ?: ResourceStore(), scripts, options).render()
    // Missing bytes are fatal and the render error goes into the exception message; an error text
    // that comes with bytes is only logged as a warning.
    val bytes = result.resultBytes ?: throw IllegalStateException("PDF rendering failed: ${result.error}")
    result.error?.let { platformLog("processPDF", "Rendered with warnings: $it", LogLevel.WARNING) }
    val title = scripts.inspectionScript.title
    // Null options, an absent flag or a false flag all choose the PDF name; the flag changes only
    // the name and MIME type, and the bytes are passed on unchanged.
    if (options?.getBoolean(ArgKey.SEPARATE_DOCUMENT_FOR_EACH_INSPECTION_ITEM.key) == true) {
        // The Boolean the callback returns is not used here.
        callback("$title.zip", bytes, "application/zip")
    } else {
        callback("$title.pdf", bytes, "application/pdf")
    }
}

/** Bytes of a bundled image from the classpath (images/<filename>), or null when it is not there. */
fun loadPlatformImageBytes(filename: String): ByteArray? =
    JavetPdfRenderer::class.java.classLoader.getResourceAsStream("images/$filename")?.use { it.readBytes() }
