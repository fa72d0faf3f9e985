package de.solretec.pdfgeneration.core.templates.teamreport.grouping

import de.solretec.pdfgeneration.core.model.template.InspectionItem
import de.solretec.pdfgeneration.core.model.template.Product

/**
 * Groups InspectionItems by Product.
 */
class ProductGrouper {
    /**
     * Groups inspection items by their product's productId.
     */
    fun groupByProduct(items: List<InspectionItem>): Map<String?, List<InspectionItem>> {
        // A null product and a product with a null productId share the null key.
        return items.groupBy { it.product?.productId }
    }

    /**
     * Gets the products of the items, one per distinct productId, in first-seen order.
     */
    fun getProductsInOrder(items: List<InspectionItem>): List<Product?> {
        // The first product seen for a productId wins and later ones are skipped. A null product
        // and one with a null productId collapse into a single entry.
        val seen = mutableSetOf<String?>()
        val result = mutableListOf<Product?>()

        for (item in items) {
            val product = item.product
            if (product?.productId !in seen) {
                seen.add(product?.productId)
                result.add(product)
            }
        }

        return result
    }
}
