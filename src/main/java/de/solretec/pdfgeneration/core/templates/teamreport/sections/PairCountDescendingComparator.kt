/*
 * Orders pairs by their Int count, highest first.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.sections

/** Sortiert absteigend nach Count */
class PairCountDescendingComparator : Comparator<Pair<*, Int>> {
    /**
     * Passing b before a reverses the natural order: counts 5 and 2 yield negative, so 5 sorts
     * first.
     */
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int =
        compareValues(b.second, a.second)
}
