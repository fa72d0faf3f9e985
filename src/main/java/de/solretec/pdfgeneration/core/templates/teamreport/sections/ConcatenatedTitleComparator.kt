/*
 * Orders processed assessment lists alphabetically by their concatenated assessment titles,
 * ignoring case.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.sections

/** Sortiert alphabetisch case-insensitive */
class ConcatenatedTitleComparator : Comparator<AssessmentOverviewSection.ProcessedAssessmentList> {
    /**
     * Both titles are lowercased before compareValues, so "Abc" and "aBC" compare equal and keep
     * their relative order in a stable sort.
     */
    override fun compare(
        a: AssessmentOverviewSection.ProcessedAssessmentList,
        b: AssessmentOverviewSection.ProcessedAssessmentList,
    ): Int = compareValues(a.concatAssessmentTitles.lowercase(), b.concatAssessmentTitles.lowercase())
}
