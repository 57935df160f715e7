package cn.tortania.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Lists the shopping platforms' parcel and order pages; picking one hands it to onSelect. */
@Composable
internal fun ParcelQuerySheet(onDismiss: () -> Unit, onSelect: (ParcelQueryEntry) -> Unit) {
    PocketBottomSheet(onDismiss) {
        Text("查询包裹", Modifier.padding(horizontal = 24.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
        ParcelQueryEntry.values().forEach { entry ->
            ListItem(
                headlineContent = { Text(entry.label) },
                supportingContent = { Text(entry.destination, color = PocketMuted) },
                modifier = Modifier.clickable { onSelect(entry) }.padding(horizontal = 8.dp),
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }
        Spacer(Modifier.navigationBarsPadding().height(16.dp))
    }
}
