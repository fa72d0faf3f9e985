/*
 * Holds one shared ResourceStore reference, null until assigned; @Volatile makes each new
 * assignment visible to other threads.
 */
package de.solretec.pdfgeneration.core.resources

internal object ActiveResourceStoreHolder {
    @Volatile
    var store: ResourceStore? = null
}
