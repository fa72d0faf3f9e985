@file:JvmName("ComparatorUtilsKt")

package de.solretec.pdfgeneration.core.util

/**
 * Converts nullable or blank strings into a comparable representation.
 *
 * Null or blank values are mapped to [ComparatorUtils.NULL_SENTINEL].
 */
fun String?.toComparableString(): String {
    // Delegates so the extension and the object share one normalization.
    return ComparatorUtils.toComparableString(this)
}

/**
 * Numeric-aware lexicographic comparison for strings.
 *
 * Normalizes null/blank via sentinel and numbers via zero padding before comparing.
 */
fun String.numericCompareTo(other: String): Int {
    // Both sides are lowercased or mapped to the sentinel before padding, e.g. "Doc2" vs "doc10"
    // gives -1.
    val lhsComparable = this.toComparableString()
    val rhsComparable = other.toComparableString()

    val lhsInt = ComparatorUtils.getIntegerWithLeadingZeros(lhsComparable)
    val rhsInt = ComparatorUtils.getIntegerWithLeadingZeros(rhsComparable)

    return when {
        lhsInt < rhsInt -> -1
        lhsInt > rhsInt -> 1
        else -> 0
    }
}
