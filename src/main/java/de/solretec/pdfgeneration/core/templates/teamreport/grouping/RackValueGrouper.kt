package de.solretec.pdfgeneration.core.templates.teamreport.grouping

import de.solretec.pdfgeneration.core.model.template.InspectionList

/**
 * Utility für Rack-Wert-Gruppierung.
 * 
 * Handles code-based grouping für Rack-Inspections.
 */
class RackValueGrouper {

    /**
     * Generiert Rack-Wert-String für Gruppierung: "Code - LabelValue1 / LabelValue2 / ...".
     *
     * @param list Rack-Liste.
     * @return Gruppierungsschlüssel (ggf. nur Code wenn keine LabelValues).
     */
    fun getRackValueString(list: InspectionList): String {
        val code = list.code ?: ""
        val labelValues = list.inspectionListLabelValues
        // Null or empty label values return the code alone, which is "" when the code is null.
        if (labelValues.isNullOrEmpty()) return code
        // This uses each value, not the label. Blank values become "-".
        val labelString = labelValues.joinToString(" / ") { it.value.takeIf { v -> !v.isNullOrBlank() } ?: "-" }
        // Code "R1" with values "A" and "" gives "R1 - A / -".
        return if (code.isEmpty()) labelString else "$code - $labelString"
    }

    /**
     * Gruppiert Lists nach Rack-Werten.
     * @param lists Eingabelisten.
     * @return LinkedHashMap<Wert, List<InspectionList>> in originaler Reihenfolge.
     */
    fun groupByRackValue(lists: List<InspectionList>): LinkedHashMap<String, MutableList<InspectionList>> {
        val map = LinkedHashMap<String, MutableList<InspectionList>>()
        // Each call rebuilds the map, so the unique-value and count helpers regroup the whole
        // input.
        lists.forEach { list -> map.getOrPut(getRackValueString(list)) { mutableListOf() }.add(list) }
        return map
    }

    /** Distinct Rack-Wert-Strings in Gruppierungs-Reihenfolge. */
    fun getUniqueRackValues(lists: List<InspectionList>): List<String> = groupByRackValue(lists).keys.toList()

    /** Anzahl distinkter Rack-Wert-Gruppen. */
    fun getUniqueRackValueCount(lists: List<InspectionList>): Int = groupByRackValue(lists).size
}
