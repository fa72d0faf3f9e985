package de.solretec.pdfgeneration.core.util

/**
 * Asset loading strategy for html/browser targets
 *
 * `ONLINE_CDN` – Use external CDN scripts/fonts
 * `OFFLINE_ASSUME_PRESENT` – Assume assets are already present
 * `OFFLINE_INLINED` – All dependencies are inlined
 */
enum class ImportsStrategy {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal and compareTo results.
     */
    ONLINE_CDN,
    OFFLINE_ASSUME_PRESENT,
    OFFLINE_INLINED,
}
