/*
 * Renders an integer count as a padded, semi-bold accent-coloured text label, with the count
 * followed by a fixed suffix.
 */
package cn.dalranex.yuanye

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds only the count, and its invoke operator emits the label when called inside composition.
 */
private data class CountLabelLambda(private val count: Int) {

    @Composable
    operator fun invoke() {
        Text(
            text = "$count 条",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = PuerhAccent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

}
