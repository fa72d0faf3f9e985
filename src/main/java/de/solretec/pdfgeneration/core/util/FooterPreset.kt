package de.solretec.pdfgeneration.core.util

/**
 * Footer presets.
 *
 * `DEFAULT` – default footer
 * `NONE`    – no footer in PDF
 */
enum class FooterPreset {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal and compareTo results.
     */
    DEFAULT,
    NONE
}
