/*
 * Renders a button labelled with the chosen station's name and opens a dropdown listing every
 * station. Picking a station closes the menu and reports its id through onSelected. When showReset
 * or enableCreate is set, an extra first item reports a blank id instead. The open flag is
 * remembered only inside this composable.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

/**
 * A blank id stands for all stations (showReset) or for no station (enableCreate, a send without
 * a station); otherwise it asks to pick one.
 */
@Composable
internal fun StationSelector(
    stations: List<Station>,
    selected: String,
    onSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showReset: Boolean = false,
    enableCreate: Boolean = false,
) {
    var open by remember { mutableStateOf(false) }
    // showReset is checked first, so with both flags set the blank item shows the all-stations
    // label.
    val blankLabel = if (showReset) "全部驿站" else if (enableCreate) "不关联驿站" else "选择驿站"
    Box(modifier) {
        OutlinedButton(onClick = { open = true }, enabled = enabled) {
            // An id that matches no station falls back to blankLabel. This covers a blank id and
            // the id of a station that is no longer in the list.
            Text(stations.firstOrNull { it.id == selected }?.name ?: blankLabel, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        DropdownMenu(open, { open = false }) {
            // Each item sets open to false before calling onSelected, so the menu is shut
            // whichever entry is picked.
            if (showReset || enableCreate) DropdownMenuItem(text = { Text(blankLabel) }, onClick = { open = false; onSelected("") })
            stations.forEach { station ->
                DropdownMenuItem(text = { Text(station.name) }, onClick = { open = false; onSelected(station.id) })
            }
        }
    }
}
