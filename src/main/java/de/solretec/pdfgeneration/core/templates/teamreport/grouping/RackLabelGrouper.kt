package de.solretec.pdfgeneration.core.templates.teamreport.grouping

import de.solretec.pdfgeneration.core.model.template.InspectionList

/**
 * Utility für Rack-Label-Gruppierung.
 * 
 * Gruppiert InspectionLists nach kombiniertem PositionKey für Label-basierte Gruppierung.
 * PositionKey Format: ":\n<title><lv1> / <lv2> ..." (inkl. führendem ":\n")
 */
class RackLabelGrouper {

    /**
     * Erzeugt gruppierungsfähigen PositionKey für InspectionList.
     * @param list Liste
     * @return String-Schlüssel; ohne LabelValues nur ":\n" + Titel.
     */
    fun getPositionKey(list: InspectionList): String {
        // A null or blank label becomes "-", so such lists share a key with lists whose label is
        // literally "-". Null label values add nothing.
        val concatenated = list.inspectionListLabelValues
            ?.joinToString(" / ") { it.label.takeIf { s -> !s.isNullOrBlank() } ?: "-" } ?: ""
        val title = list.title ?: ""
        // Title and labels are joined with no separator, so title "Rack" with label "1" gives the
        // same key as title "Rack1" with no labels.
        return ":\n$title$concatenated"
    }

    /**
     * Gruppiert Listen nach PositionKey. Liefert LinkedHashMap in insert-order.
     * @param lists Eingabeliste
     * @return Map<PositionKey, List<InspectionList>>
     */
    fun groupByLabelValues(lists: List<InspectionList>): Map<String, List<InspectionList>> {
        // Keys keep the order in which they first appear. An empty input gives an empty map.
        val result = LinkedHashMap<String, MutableList<InspectionList>>()
        lists.forEach { l ->
            result.getOrPut(getPositionKey(l)) { mutableListOf() }.add(l)
        }
        return result
    }

    /**
     * Ermittelt sortierte PositionKeys (alphabetisch aufsteigend).
     * @param lists Eingabe
     * @return Sortierte Key-Liste
     */
    fun getSortedPositionKeys(lists: List<InspectionList>): List<String> =
        groupByLabelValues(lists).keys.sorted()

    /**
     * Liefert Anzeige-Text für Position (inkl. Titel). Format: ":\n" + title + labels.
     * @param list Liste
     * @return Anzeige-String
     */
    fun getPositionDisplayName(list: InspectionList): String {
        val labels = list.inspectionListLabelValues
            ?.joinToString(" / ") { it.label.takeIf { s -> !s.isNullOrBlank() } ?: "-" } ?: ""
        val title = list.title ?: ""
        // This builds the same string as getPositionKey, so the display name always equals the
        // grouping key.
        return ":\n$title$labels"
    }
}
