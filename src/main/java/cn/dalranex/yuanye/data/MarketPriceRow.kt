/*
 * Serializable price quote with a derived key and a kilogram check.
 */
package cn.dalranex.yuanye.data

import kotlinx.serialization.Serializable

@Serializable
data class MarketPriceRow(
    val source_kind: String,
    val category: String,
    val item_name: String,
    val origin_or_spec: String,
    val price_mid: Double,
    val unit: String,
    val trend_label: String,
    val updated_at: String? = null,
) {
    /**
     * Rows sharing source, item, origin and unit collide on this key.
     */
    val key: String get() = "$source_kind::$item_name::$origin_or_spec::$unit"
    /**
     * Trimmed and lowercased first, so " KG " also counts as kilograms.
     */
    val isKg: Boolean get() =
        unit.trim().lowercase() in setOf("kg", "千克", "公斤")
}
