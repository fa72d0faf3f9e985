/*
 * Test fixture that loads the sample inspection JSON and the image folder from test resources,
 * then builds stores, builders and scripts as a caller would. activeStore fills a new store and
 * also makes it the active one. A test that renders must call it first and pass the same store to
 * builder, so that the manifest matches what the renderer finds.
 */
package de.solretec.pdfgeneration.core

import de.solretec.pdfgeneration.core.resources.ResourceStore
import de.solretec.pdfgeneration.core.resources.setActiveResourceStore
import de.solretec.pdfgeneration.core.templates.shared.BaseOptions
import de.solretec.pdfgeneration.core.templates.shared.Locale
import de.solretec.pdfgeneration.core.util.TemplateKey
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

/** The sample inspection and its images, registered as a caller does. */
object Sample {
    val json: String = javaClass.getResource("/sample/inspection.json")!!.readText()
    val imagesDir = File(javaClass.getResource("/sample/images")!!.toURI())

    fun activeStore(): ResourceStore = ResourceStore().also { store ->
        imagesDir.listFiles()!!.forEach {
            // Only .png files count as images; every other file is registered as a PDF.
            store.putSync(it.name, it.path, if (it.extension == "png") "image/png" else "application/pdf")
        }
        setActiveResourceStore(store)
    }

    /**
     * Options and store are optional; without a store the builder gets no resource manifest.
     */
    fun builder(options: BaseOptions? = null, store: ResourceStore? = null, locale: Locale = Locale.GERMAN) =
        PdfScriptGenerator.Builder().withTemplate(TemplateKey.TEAM_REPORT).withJson(json).withLocale(locale)
            .withEmbedTranslations()
            .also { b -> options?.let { b.withOptions(it) } }
            .also { b -> store?.let { b.withResourceManifest(it.manifest().toJson()) } }

    /** The main script of the sample report built with these options. */
    fun script(options: BaseOptions? = null, ids: List<String>? = null): String =
        builder(options).also { b -> ids?.let { b.onlyForGivenIds(it) } }.build().getScripts().inspectionScript.content

    fun text(pdf: ByteArray): String = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }

    /** Renders through generatePDF and returns what the callback got. */
    fun render(generator: PdfScriptGenerator.Generator): Triple<String, ByteArray, String> {
        var result: Triple<String, ByteArray, String>? = null
        // render relies on generatePDF calling the callback before it returns; otherwise the !!
        // below throws NullPointerException.
        generator.generatePDF { name, bytes, mime -> result = Triple(name, bytes, mime); true }
        return result!!
    }
}
