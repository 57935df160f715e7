/*
 * Supplies the edit, share and delete entries of one station's dropdown menu. Each entry closes
 * the menu and then writes into caller-owned state, and the labels are top-level lambdas, so every
 * instance reuses the same ones.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal val editItemLabel: @Composable () -> Unit = { Text("编辑") }
internal val shareItemLabel: @Composable () -> Unit = { Text("分享") }
internal val deleteItemLabel: @Composable () -> Unit = { Text("删除", color = MaterialTheme.colorScheme.error) }

internal class StationMenuItems(
    private val stationEditId: MutableState<String?>,
    private val station: Station,
    private val stationLink: MutableState<String>,
    private val stationDialog: MutableState<Boolean>,
    private val menu: MutableState<Boolean>,
    private val sharingStation: MutableState<Station?>,
    private val deletingStation: MutableState<Station?>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Edit sets the id and url before raising stationDialog, so both are in place when the
        // dialog flag turns true.
        DropdownMenuItem(editItemLabel, {
            menu.value = false
            stationEditId.value = station.id
            stationLink.value = station.url
            stationDialog.value = true
        })
        // Share and delete only store the station, and whatever observes that state acts on it.
        DropdownMenuItem(shareItemLabel, {
            menu.value = false
            sharingStation.value = station
        })
        DropdownMenuItem(deleteItemLabel, {
            menu.value = false
            deletingStation.value = station
        })
    }
}
