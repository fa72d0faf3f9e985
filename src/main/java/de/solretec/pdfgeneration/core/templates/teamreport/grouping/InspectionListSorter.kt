/*
 * Provides two orderings of inspection lists. sortListsByTitle builds two keys per side, the title
 * through ComparatorUtils.toComparableString and createdAt as given, and compares them with
 * ComparatorUtils.compareArrays. sortListsByLabelValues compares lowercased strings joined from
 * each list's non-blank labels, and looks at the values only when the labels tie.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.grouping

import de.solretec.pdfgeneration.core.model.template.InspectionList
import de.solretec.pdfgeneration.core.util.ComparatorUtils

/**
 * Sorts InspectionLists.
 */
class InspectionListSorter {
    /**
     * Sorts lists by title, then by createdAt.
     */
    fun sortListsByTitle(lists: List<InspectionList>): List<InspectionList> {
        // A missing createdAt is replaced by Long.MAX_VALUE as text.
        return lists.sortedWith { lhs, rhs ->
            val lhsStrings = listOf(
                ComparatorUtils.toComparableString(lhs.title),
                lhs.createdAt ?: Long.MAX_VALUE.toString()
            )
            val rhsStrings = listOf(
                ComparatorUtils.toComparableString(rhs.title),
                rhs.createdAt ?: Long.MAX_VALUE.toString()
            )
            ComparatorUtils.compareArrays(lhsStrings, rhsStrings)
        }
    }

    /**
     * Sorts lists case-insensitively by their joined labels, then by their joined values.
     */
    fun sortListsByLabelValues(lists: List<InspectionList>): List<InspectionList> {
        return lists.sortedWith { lhs, rhs ->
            val lhsLabelString = buildLabelString(lhs)
            val rhsLabelString = buildLabelString(rhs)
            // Lowercasing makes "Seal" and "seal" tie, so the values then decide. A list with no
            // labels yields an empty string, which sorts before any non-empty one.
            val labelCompare = lhsLabelString.lowercase().compareTo(
                rhsLabelString.lowercase()
            )
            if (labelCompare != 0) {
                labelCompare
            } else {
                val lhsValueString = buildValueString(lhs)
                val rhsValueString = buildValueString(rhs)
                lhsValueString.lowercase().compareTo(
                    rhsValueString.lowercase()
                )
            }
        }
    }

    /**
     * Null and blank labels are dropped before joining, so labels ["A", null, " ", "B"] give "A,
     * B". A null label-value list gives an empty string.
     */
    private fun buildLabelString(list: InspectionList): String {
        val labels = list.inspectionListLabelValues
            ?.map { it.label }
            ?.filterNotNull()
            ?.filter { it.isNotBlank() }
            ?: emptyList()

        return labels.joinToString(", ")
    }

    private fun buildValueString(list: InspectionList): String {
        val values = list.inspectionListLabelValues
            ?.mapNotNull { it.value }
            ?.filter { it.isNotBlank() }
            ?: emptyList()

        return values.joinToString(", ")
    }
}
