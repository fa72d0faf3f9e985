/*
 * Reads an inspection JSON file, registers each file of an optional image folder in a new
 * ResourceStore, makes that store the active one, and builds a team-report generator from the
 * JSON, the locale and the store's manifest. The store is made active before anything is
 * generated, because processPDF takes its images from the active store; the manifest only tells
 * the builder which keys exist. Each file the generator produces is written into the output folder
 * and its path printed.
 */
package de.solretec.pdfgeneration.example

import de.solretec.pdfgeneration.core.PdfScriptGenerator
import de.solretec.pdfgeneration.core.resources.ResourceStore
import de.solretec.pdfgeneration.core.resources.setActiveResourceStore
import de.solretec.pdfgeneration.core.templates.shared.Locale
import de.solretec.pdfgeneration.core.util.TemplateKey
import java.io.File
import kotlin.system.exitProcess

/**
 * Example caller: renders a team report from an inspection JSON file.
 *
 * Arguments: <inspection.json> <output folder> [images folder] [locale: de | en]
 * Each image file is registered under its file name, the lookup key `<_id>.<extension>`.
 */
fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("Usage: <inspection.json> <output folder> [images folder] [de|en]")
        // Exit code 2 marks a usage error, which is kept apart from the exceptions that reading or
        // rendering can throw later.
        exitProcess(2)
    }
    val json = File(args[0]).readText()
    // mkdirs creates any missing parent folders and its result is ignored, so an output folder
    // that already exists is accepted.
    val outputDir = File(args[1]).apply { mkdirs() }
    // An unknown code stops the program with IllegalStateException instead of falling back; only a
    // missing fourth argument gives German.
    val locale = args.getOrNull(3)?.let { Locale.fromCode(it) ?: error("Unknown locale: $it") } ?: Locale.GERMAN

    val store = ResourceStore()
    // A missing third argument or a path that is not a folder registers nothing, since listFiles
    // then returns null.
    args.getOrNull(2)?.let { dir ->
        File(dir).listFiles()?.filter { it.isFile }?.forEach { file ->
            val mime = java.nio.file.Files.probeContentType(file.toPath()) ?: "application/octet-stream"
            // probeContentType may give null for an unknown type, and then the generic binary type
            // keeps the file registered anyway; the key is the bare file name with its extension.
            store.putSync(file.name, file.absolutePath, mime)
        }
    }
    setActiveResourceStore(store)

    val generator = PdfScriptGenerator.Builder()
        .withTemplate(TemplateKey.TEAM_REPORT)
        .withJson(json)
        .withLocale(locale)
        .withEmbedTranslations()
        .withResourceManifest(store.manifest().toJson())
        .build()

    // The MIME type is not needed because the name already ends in .pdf or .zip; every file is
    // written even if it already exists.
    generator.generatePDF { name, bytes, _ ->
        val file = File(outputDir, name)
        file.writeBytes(bytes)
        println(file.path)
        true
    }
}
