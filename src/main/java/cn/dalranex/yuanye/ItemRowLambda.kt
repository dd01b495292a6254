/*
 * Renders one market price row as a composable: a left column with the item name and its origin
 * and trend, and a right column with the truncated mid price per unit plus a subline. The quantity
 * comes from a shared MutableIntState, so reading intValue during composition makes the row
 * recompose whenever another holder of that state changes it. Items priced per kg show a total for
 * the current quantity, and other items show a fixed per-unit pricing note instead.
 */
package cn.dalranex.yuanye

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dalranex.yuanye.data.MarketPriceRow

data class ItemRowLambda(private val item: MarketPriceRow, private val qtyKg: MutableIntState) {

    @Composable
    operator fun invoke() {

        Row(
            modifier = Modifier
                .padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.item_name,
                    color = InkPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "${item.origin_or_spec} · ${item.trend_label}",
                    color = InkMuted,
                    fontSize = 12.sp
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = "¥${item.price_mid.toInt()} / ${item.unit}",
                    color = InkPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                val subline = if (item.isKg) {
                    "${qtyKg.intValue}kg 预估 ¥${(item.price_mid * qtyKg.intValue).toInt()}"
                } else {
                    "按${item.unit}核价"
                }
                Text(
                    text = subline,
                    color = PuerhAccent,
                    fontSize = 11.5.sp
                )
            }
        }
    }

}
