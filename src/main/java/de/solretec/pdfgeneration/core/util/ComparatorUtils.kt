package de.solretec.pdfgeneration.core.util

/**
 * Utility for comparison operations with support for numeric sorting and sentinel values.
 *
 * Handles null/blank values via a sentinel string.
 */
object ComparatorUtils {

    /**
     * Sentinel value for null/blank strings. It is lowercase, like the values it is compared
     * with, so that it sorts after them.
     */
    const val NULL_SENTINEL = "zzzzzzz"

    /**
     * Converts a nullable or blank string to a comparable string.
     *
     * Null or blank strings are converted to [NULL_SENTINEL].
     *
     * @param value String to convert.
     * @return Normalized string.
     */
    fun toComparableString(value: String?): String {
        // Whitespace-only strings count as blank and also map to the sentinel.
        return if (value.isNullOrBlank()) {
            NULL_SENTINEL
        } else {
            // lowercase() is locale-independent, so the comparison ignores case.
            value.lowercase()
        }
    }

    /**
     * Normalizes numbers within a string by padding with leading zeros.
     *
     * Enables natural number ordering (e.g. "2" < "10", "doc2" < "doc10") for string comparison.
     *
     * Example:
     * - "2Abfahrt" -> "00000002Abfahrt"
     * - "abfahrt2" -> "abfahrt00000002"
     * - "14Abfahrt" -> "00000014Abfahrt"
     *
     * @param value String to normalize.
     * @param padLength Target length for zero padding (default: 8).
     * @return Normalized string.
     */
    fun getIntegerWithLeadingZeros(value: String, padLength: Int = 8): String {
        // The sentinel has no digits, so returning early skips the regex without changing the
        // result.
        if (value == NULL_SENTINEL) {
            return NULL_SENTINEL
        }

        // Find integers in the string and pad them with zeros
        val regex = """\d+""".toRegex()
        // padStart never truncates, so numeric order holds only for runs up to padLength digits.
        // Leading zeros vanish in effect: "a7" and "a007" both become "a00000007".
        return regex.replace(value) { matchResult ->
            matchResult.value.padStart(padLength, '0')
        }
    }

    /**
     * Compares two arrays of strings lexicographically with numeric awareness.
     *
     * Compares element-by-element until a difference is found or one array is exhausted.
     * Numbers within strings are normalized for proper numeric ordering.
     *
     * Returns:
     *  - negative value if lhs < rhs
     *  - zero if lhs == rhs
     *  - positive value if lhs > rhs
     *
     * @param lhsStrings Left-hand array of strings to compare.
     * @param rhsStrings Right-hand array of strings to compare.
     * @return Comparison result (-1, 0, or 1).
     */
    @Suppress("ComplexCondition")
    fun compareArrays(lhsStrings: List<String>, rhsStrings: List<String>): Int {
        val minSize = minOf(lhsStrings.size, rhsStrings.size)

        for (i in 0 until minSize) {
            val lhsString = toComparableString(lhsStrings[i])
            val rhsString = toComparableString(rhsStrings[i])

            // Normalization only runs on differing pairs; equal pairs are skipped, and so are
            // pairs that normalize equal, such as "a7" and "a007".
            if (lhsString != rhsString) {
                val lhsInt = getIntegerWithLeadingZeros(lhsString)
                val rhsInt = getIntegerWithLeadingZeros(rhsString)
                return when {
                    // Plain string comparison of padded values, e.g. "doc00000002" <
                    // "doc00000010", so "doc2" sorts before "doc10".
                    lhsInt < rhsInt -> -1
                    lhsInt > rhsInt -> 1
                    else -> continue
                }
            }
        }

        // If all elements are equal, the shorter array is "smaller"
        return when {
            // A list that is a prefix of the other sorts first: ["a"] < ["a", "b"].
            lhsStrings.size < rhsStrings.size -> -1
            lhsStrings.size > rhsStrings.size -> 1
            else -> 0
        }
    }
}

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
