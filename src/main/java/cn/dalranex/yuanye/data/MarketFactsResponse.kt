/*
 * Serializable market response: one domain plus its price rows, empty when absent.
 */
package cn.dalranex.yuanye.data

import kotlinx.serialization.Serializable

@Serializable
data class MarketFactsResponse(
    val domain: String,
    val prices: List<MarketPriceRow> = emptyList(),
)
