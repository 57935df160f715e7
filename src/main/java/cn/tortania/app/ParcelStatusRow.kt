/*
 * Builds the header row of the parcel list from two shared boolean states: a title that fills the
 * spare width and a two-way switch beside it. sending picks the sending or pickup wording, and
 * taken picks the outstanding list or the finished records.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ParcelStatusRow(private val taken: MutableState<Boolean>, private val sending: MutableState<Boolean>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                if (sending.value) {
                    // The title has four forms, one per pair of flags; for example sending true
                    // with taken false gives 寄件清单.
                    if (taken.value) "已寄记录" else "寄件清单"
                } else {
                    if (taken.value) "已取记录" else "取件清单"
                },
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Flipping the switch writes its new value straight into taken, so this title and
            // every other reader of that state change together.
            ParcelChoiceSwitch(
                taken.value,
                if (sending.value) "待寄" else "待取",
                if (sending.value) "已寄" else "已取",
                Modifier.testTag("parcel-status-switch"),
                { taken.value = it },
            )
        }
    }
}
