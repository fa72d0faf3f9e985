/*
 * Loads the bundled pdfmake and font scripts from the classpath, reading each one at most once on
 * first access through lazy properties and failing if it is missing.
 */
package de.solretec.pdfgeneration.core.platform

object OfflinePdfMake {
    private const val versionDir = "0.2.10"

    private fun load(name: String): String {
        val path = "pdfmake/$versionDir/$name"
        val stream = this::class.java.classLoader.getResourceAsStream(path)
            ?: error("Offline pdfmake resource missing: $path")
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    val pdfMakeJs: String by lazy { load("pdfmake.min.js") }
    val vfsFontsJs: String by lazy { load("vfs_fonts.min.js") }
}
