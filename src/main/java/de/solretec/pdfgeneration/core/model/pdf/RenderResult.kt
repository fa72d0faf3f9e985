/*
 * Holds one render outcome: an optional error, output as bytes or Base64, duration and script
 * length.
 */
package de.solretec.pdfgeneration.core.model.pdf

class RenderResult(
    val error: String? = null,
    val resultBytes: ByteArray? = null,
    val resultBase64: String? = null,
    val errorsJson: String? = null,
    val durationMs: Long = 0,
    val scriptLength: Int = 0,
)
