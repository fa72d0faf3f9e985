package de.solretec.pdfgeneration.core.model.pdf

/**
 * Font configuration describing which VFS filenames to use for each style,
 * together with a logical family name.
 */
data class FontConfig(
    val familyName: String,
    /** Optional mapping of font files for the virtual file system. */
    val vfsFiles: Map<String, String> = emptyMap(),
    /** Mapping for the four faces to VFS filenames expected inside the virtual FS. */
    val faces: Faces = Faces()
) {
    /**
     * Defaults are Open Sans filenames; for another family, override each face, since unset faces
     * keep these names.
     */
    data class Faces(
        val normal: String = "OpenSans-Regular.ttf",
        val bold: String = "OpenSans-Bold.ttf",
        val italics: String = "OpenSans-Italic.ttf",
        val bolditalics: String = "OpenSans-BoldItalic.ttf"
    )
}
