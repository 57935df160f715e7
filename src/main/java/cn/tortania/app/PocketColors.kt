package cn.tortania.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The theme colours under the names most screens read them by.
internal val pocketBackground: Color @Composable get() = PocketBackground
internal val pocketPanel: Color @Composable get() = PocketPanel
internal val pocketMint: Color @Composable get() = PocketMint
internal val pocketMuted: Color @Composable get() = PocketMuted
internal val pocketText: Color @Composable get() = PocketText
internal val pocketWarning: Color @Composable get() = PocketWarning
