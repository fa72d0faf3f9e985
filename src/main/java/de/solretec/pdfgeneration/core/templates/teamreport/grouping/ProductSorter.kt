package de.solretec.pdfgeneration.core.templates.teamreport.grouping

import de.solretec.pdfgeneration.core.model.template.Product

/**
 * Sorts products.
 */
class ProductSorter {
    /**
     * Sorts products by category, then by name; blank values come last.
     */
    fun sortProducts(products: List<Product?>): List<Product?> {
        return products.sortedWith { lhs, rhs ->
            compareProducts(lhs, rhs)
        }
    }

    private fun compareProducts(lhs: Product?, rhs: Product?): Int {
        // A null product counts as having a blank name and a blank category.
        val lhsName = lhs?.name ?: ""
        val rhsName = rhs?.name ?: ""
        val lhsCategory = lhs?.category ?: ""
        val rhsCategory = rhs?.category ?: ""

        // If both names are blank, sort by category
        if (lhsName.isBlank() && rhsName.isBlank()) {
            // Blank-named products are never compared by name. Equal categories return 0, and the
            // stable sort keeps their input order.
            if (lhsCategory.isBlank() && rhsCategory.isBlank()) {
                return 0
            } else if (lhsCategory.isBlank()) {
                return 1
            } else if (rhsCategory.isBlank()) {
                return -1
            } else {
                return lhsCategory.lowercase().compareTo(
                    rhsCategory.lowercase()
                )
            }
        }

        // If one name is blank, it comes last
        if (lhsName.isBlank()) {
            // Returning 1 places lhs after rhs, so named products precede blank-named ones.
            return 1
        } else if (rhsName.isBlank()) {
            return -1
        }

        // If both categories are blank, sort by name
        if (lhsCategory.isBlank() && rhsCategory.isBlank()) {
            return lhsName.lowercase().compareTo(
                rhsName.lowercase()
            )
        } else if (lhsCategory.isBlank()) {
            // Among named products, a blank category sorts after any non-blank one.
            return 1
        } else if (rhsCategory.isBlank()) {
            return -1
        }

        // Compare by category first, then by name
        val categoryCompare = lhsCategory.lowercase().compareTo(
            rhsCategory.lowercase()
        )
        
        // Comparison is case-insensitive. For example, ("Tools", "b") and ("tools", "A") tie on
        // category, and "a" < "b" puts the second first.
        return if (categoryCompare != 0) {
            categoryCompare
        } else {
            lhsName.lowercase().compareTo(
                rhsName.lowercase()
            )
        }
    }
}
