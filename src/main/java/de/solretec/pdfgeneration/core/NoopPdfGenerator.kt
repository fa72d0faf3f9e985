package de.solretec.pdfgeneration.core

/** PDF generator that produces no output; always returns an empty byte array. */

object NoopPdfGenerator {
    /**
     * The template is ignored and every call returns a new zero-length array.
     */
    fun generatePdf(template: String): ByteArray = ByteArray(0)
}
