package cn.dalranex.yuanye.data

import kotlinx.serialization.Serializable

/**
 * 六大数据域的规模快照，每个字段是该数据域的条数。
 */
@Serializable
data class LightCounts(
    val brands: Int,
    val marketPrices: Int,
    val districts: Int,
    val catalogItems: Int,
    val editorialItems: Int,
    val exchangeLeads: Int,
)
