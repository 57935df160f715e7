/*
 * Lets the user choose which content options one app widget shows, then stores those choices and
 * redraws that widget. onCreate reads the widget id from the launching intent and seeds a Compose
 * state map from PocketWidget's current flags for that id. It then renders one toggle card per
 * option. Saving copies the map, writes one boolean per option to the "widgets" preferences on the
 * IO dispatcher, and rebuilds the widget from ParcelStore's parcels. Only after all of that does
 * it return RESULT_OK; the saving flag locks the controls while this runs.
 */
package cn.tortania.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetSettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Set before any other step, so every exit except a finished save reports cancellation,
        // including the early finish below, the back button and system back.
        setResult(RESULT_CANCELED)
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // INVALID_APPWIDGET_ID is 0, so a missing extra, zero or a negative id all finish with the
        // cancelled result; `return finish()` compiles because finish returns Unit.
        if (widgetId <= AppWidgetManager.INVALID_APPWIDGET_ID) return finish()
        val prefs = getSharedPreferences("appearance", MODE_PRIVATE)
        setContent {
            // Theme and accent are read once when content is set; orEmpty turns a null from
            // getString into an empty string.
            PocketTheme(prefs.getString("theme", "dark").orEmpty(), prefs.getString("accent", "blue").orEmpty()) {
                // remember keeps toggles across recompositions but not across activity recreation,
                // where unsaved changes are reseeded from stored values; only keys of
                // PocketWidget.options are ever seeded and later written.
                val selections = remember {
                    mutableStateMapOf<String, Boolean>().apply {
                        PocketWidget.options.keys.forEach { put(it, PocketWidget.enabled(this@WidgetSettingsActivity, widgetId, it)) }
                    }
                }
                var saving by remember { mutableStateOf(false) }
                // An empty or blank string means no error is shown.
                var error by remember { mutableStateOf("") }
                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            BackButton(onBack = { finish() }, enabled = !saving)
                            Text("小组件内容", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                        }
                        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            PocketWidget.options.forEach { (key, label) ->
                                if (key == "pickup") Text("包裹清单", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
                                if (key == "taobao") Text("快捷入口", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
                                // A key absent from the map counts as off.
                                val on = selections[key] == true
                                Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(if (on) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)) {
                                    // The whole row is the toggle target and is disabled while
                                    // saving; the Switch gets a null callback, so it only mirrors
                                    // the state.
                                    Row(Modifier.fillMaxWidth().toggleable(on, !saving, Role.Switch) { selections[key] = it }.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Text(label, modifier = Modifier.weight(1f))
                                        Switch(on, null, enabled = !saving)
                                    }
                                }
                            }
                            Text("缩小时优先保留快捷入口，放大可查看更多包裹。", style = MaterialTheme.typography.bodySmall, color = PocketMuted)
                        }
                        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                        // When every option is off, this hint appears and the save button below is
                        // disabled.
                        if (selections.values.none { it }) Text("请至少选择一项内容", style = MaterialTheme.typography.bodySmall, color = PocketMuted)
                        Button(
                            onClick = {
                                saving = true
                                error = ""
                                lifecycleScope.launch {
                                    // Copied on the main thread, so the IO block reads a plain map
                                    // rather than Compose state.
                                    val values = selections.toMap()
                                    try {
                                        withContext(Dispatchers.IO) {
                                            val editor = getSharedPreferences("widgets", MODE_PRIVATE).edit()
                                            // Keys look like "42:pickup" for widget 42, so each
                                            // widget keeps its own flags in one file.
                                            values.forEach { (key, value) -> editor.putBoolean("$widgetId:$key", value) }
                                            // commit writes synchronously and returns false on
                                            // failure; check turns that into an exception, so the
                                            // widget is not redrawn and the result stays
                                            // cancelled.
                                            check(editor.commit())
                                            // use closes the store even if building views or
                                            // updating the widget throws.
                                            ParcelStore(this@WidgetSettingsActivity).use {
                                                AppWidgetManager.getInstance(this@WidgetSettingsActivity).updateAppWidget(widgetId, PocketWidget.views(this@WidgetSettingsActivity, it.parcels(), widgetId))
                                            }
                                        }
                                        // Reached only after the write and the redraw both
                                        // succeed, returning the widget id to the caller.
                                        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                                        finish()
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (_: Exception) {
                                        // Any other failure leaves the activity open with a
                                        // message, so the user can retry.
                                        error = "保存失败，请重试"
                                    } finally {
                                        // Runs on every path, unlocking the controls after a
                                        // failure or a cancellation.
                                        saving = false
                                    }
                                }
                            },
                            enabled = !saving && selections.values.any { it },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("保存") }
                    }
                }
            }
        }
    }
}
