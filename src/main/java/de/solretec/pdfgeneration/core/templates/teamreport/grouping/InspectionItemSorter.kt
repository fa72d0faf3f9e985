/*
 * Orders inspection items by a fixed list of key strings: four text fields converted by
 * ComparatorUtils.toComparableString, then createdAt. sortItems builds the key list for each side
 * and passes both lists to ComparatorUtils.compareArrays, so the final order depends on how that
 * helper orders them.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.grouping

import de.solretec.pdfgeneration.core.model.template.InspectionItem
import de.solretec.pdfgeneration.core.util.ComparatorUtils

/**
 * Sorts InspectionItems.
 */
class InspectionItemSorter {
    /**
     * Sorts items by inventory number, serial number, title, location, and createdAt.
     */
    fun sortItems(items: List<InspectionItem>): List<InspectionItem> {
        return items.sortedWith { lhs, rhs ->
            ComparatorUtils.compareArrays(buildCompareStrings(lhs), buildCompareStrings(rhs))
        }
    }

    private fun buildCompareStrings(item: InspectionItem): List<String> {
        val compareStrings = mutableListOf<String>()

        compareStrings.add(ComparatorUtils.toComparableString(item.inventoryNumber))
        compareStrings.add(ComparatorUtils.toComparableString(item.serialNumber))
        compareStrings.add(ComparatorUtils.toComparableString(item.title))
        compareStrings.add(ComparatorUtils.toComparableString(item.location))

        // A missing createdAt becomes Long.MAX_VALUE as text. A numeric string is reparsed, which
        // drops leading zeros, so "007" becomes "7".
        val timestamp = item.createdAt?.let { dateString ->
            try {
                dateString.toLongOrNull()?.toString() ?: dateString
            } catch (e: Exception) {
                dateString
            }
        } ?: Long.MAX_VALUE.toString()

        compareStrings.add(timestamp)
        return compareStrings
    }
}
